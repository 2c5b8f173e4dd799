package com.valsafen.android.api.ads.ima
