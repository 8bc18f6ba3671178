/*
 * Error codes, most tied to a string resource holding a readable message. Constants listed without
 * a resource, such as contact_exist or the photo and photogroup codes, use the no-argument
 * constructor and keep title at 0.
 */
package ru.garvetor.mysender.enums;

import android.content.Context;

import ru.garvetor.mysender.R;

public enum Errors {
    json_invalid(R.string.json_invalid),
    action_invalid(R.string.action_invalid),
    phonenumber_invalid(R.string.phonenumber_invalid),
    email_invalid(R.string.email_invalid),
    high_rate(R.string.high_rate),
    server_error(R.string.server_error),
    to_invalid(R.string.to_invalid),
    auth_notexist(R.string.auth_notexist),
    contact_exist,
    contact_notexist,
    attempts_expired(R.string.attempts_expired),
    auth_invalid(R.string.auth_invalid),
    message_invalid(R.string.message_invalid),
    phonenumber_notregistred(R.string.phonenumber_notregistred),
    insufficient_sms(R.string.insufficient_sms),
    photo_notfound,
    photo_notdeleted,
    photogroup_notadded,
    photogroup_notupdated,
    photogroup_notfound,
    photogroup_notdeleted,
    not_found(R.string.not_found),
    /**
     * unknown points to the not_responce resource, not to a resource of its own name.
     */
    unknown(R.string.not_responce),
    already_registered(R.string.already_registered),
    already_invited(R.string.already_invited),
    invite_limit(R.string.invite_limit),
    not_invited(R.string.not_invited),
    pin_invalid(R.string.pin_invalid),
    pin_notexist(R.string.pin_notexist),
    start_invalid(R.string.start_invalid),
    end_invalid(R.string.end_invalid),
    start_greater_end(R.string.start_greater_end),
    android_package_product_not_found(R.string.android_package_product_not_found),
    ticket_invalid(R.string.ticket_invalid),
    operation_not_found(R.string.operation_not_found),
    error_send_pin(R.string.error_send_pin);

    private int title;

    private Errors()
    {

    }

    Errors(int resId)
    {
        title = resId;
    }

    /**
     * Falls back to the constant's name when there is no resource or no context. For example,
     * contact_exist.getTitle(ctx) returns "contact_exist" and json_invalid.getTitle(null) returns
     * "json_invalid".
     */
    public String getTitle(Context context)
    {
        if (title != 0 && context != null) {
            return context.getResources().getString(title);
        }
        else
        {
            return name();
        }
    }
}
