package com.zeus.core.impl.base.net;

/**
 * Records a reply and waits, bounded, for what the net service delivers on the paused main
 * looper.
 */
public final class ReplyRecorder extends ResultRecorder<String> implements RequestCallback {
}
