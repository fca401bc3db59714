package sigma2.android.model;

/**
 * A push notification kept in the preferences (NOTIFICATIONS) for the notifications list.
 */
public class SigmaNotification {

    public String title;
    public String body;
    public String date;
}
