/*
 * Holds the email and expiration date that ReminderParser reads from a reminder element.
 */
package app.account;

import app.booking2.BaseModel;
import app.ui.text.date.ParcelableDate;

public class Reminder extends BaseModel {
    public String email;
    public ParcelableDate expiration;
}
