package com.torroren.android.sdk.scan.session

/**
 * The camera state that goes with one frame; each camera backend sends its own subclass, which
 * the session writes to JSON for the core.
 */
abstract class CaptureInfo
