package com.pelvovik.core.android.maps
