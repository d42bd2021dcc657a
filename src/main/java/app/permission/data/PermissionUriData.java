/*
 * Holds the user id and content URI for permission queries, starting with the context's user and
 * the base contract URI.
 */
package app.permission.data;

import android.annotation.NonNull;
import android.content.ContentProvider;
import android.content.Context;
import android.net.Uri;

import app.log.Logger2;
import permission2.PermissionContract;

public class PermissionUriData {

    private int userId;
    private Uri uri = PermissionContract.CONTENT_URI;

    public PermissionUriData(@NonNull Context context) {
        userId = context.getUserId();
    }

    public Uri getUri() {
        return uri;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        // Only a different id rebuilds the URI with that user added; passing the starting id keeps
        // the base URI.
        if (this.userId != userId) {
            Logger2.debug("PermissionUriData", "set uri across user from: " + this.userId + " to user: " + userId);
            this.userId = userId;
            uri = ContentProvider.maybeAddUserId(PermissionContract.CONTENT_URI, userId);
        }
    }
}
