/*
 * Callback that reports the comment-guide dialog's single boolean outcome.
 */
package com.zeus.core.impl.callback;

/**
 * Answer of the comment-guide dialog: true when the player went on to comment (gift or action
 * button), false when the dialog was closed.
 */
public interface CommentActionListener {

    void onCommentResult(boolean commented);
}
