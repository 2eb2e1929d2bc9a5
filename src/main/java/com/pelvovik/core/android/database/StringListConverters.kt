/*
 * Binds the generic list converters to String elements for Room.
 */
package com.pelvovik.core.android.database

class StringListConverters : ListConverters<String>()
