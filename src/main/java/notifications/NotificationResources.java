package notifications;

import xyz.evvotia.R;

// Drawable ids used by notifications.
public abstract class NotificationResources
{
    public static int ic_notification = R.drawable.ic_notification;
}
