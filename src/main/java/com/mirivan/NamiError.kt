package com.mirivan

/**
 * @suppress
 */

interface NamiError
