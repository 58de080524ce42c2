/*
 * Maps each tone key to its raw resource id through a static field named after the key. The raw
 * names match the keys that NotificationHelper resolves with getIdentifier, and urgent_siren is
 * its fallback for an unknown key.
 */
package notifications;

import xyz.evvotia.R;

// Raw ids of the notification tones, one per sound key.
public abstract class ToneResources
{
    public static int urgent_siren = R.raw.urgent_siren;
    public static int cash_register = R.raw.cash_register;
    public static int telegram_chime = R.raw.telegram_chime;
    public static int digital_radar = R.raw.digital_radar;
    public static int crystal_bell = R.raw.crystal_bell;
    public static int subtle_ping = R.raw.subtle_ping;
    public static int urgent_alert = R.raw.urgent_alert;
    public static int visitor_chime = R.raw.visitor_chime;
    public static int general_notification = R.raw.general_notification;
}
