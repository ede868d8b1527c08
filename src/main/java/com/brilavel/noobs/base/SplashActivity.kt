/*
 * Declares the compile-time flag usingAds, fixed to true.
 */
package com.brilavel.noobs.base

const val usingAds = true
