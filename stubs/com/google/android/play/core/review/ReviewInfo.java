// Stand-in for Play Core's ReviewInfo (com.google.android.play.core.review). Play Core is not
// available here, so none is ever handed out.
package com.google.android.play.core.review;

public final class ReviewInfo {
    private ReviewInfo() {
    }
}
