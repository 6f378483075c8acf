/*
 * Declares four scale-mode constants with no fields or behavior.
 */
package com.torroren.android.sdk.scan.viewfinder

enum class ScaleMode {
    AspectFit,
    AspectFill,
    Stretch,
    Center
}
