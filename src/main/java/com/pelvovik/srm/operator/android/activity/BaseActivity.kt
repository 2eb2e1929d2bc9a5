/*
 * Abstract operator activity base that inherits SRBaseActivity's behaviour unchanged.
 */
package com.pelvovik.srm.operator.android.activity

import com.pelvovik.core.android.activity.SRBaseActivity

abstract class BaseActivity: SRBaseActivity()
