/*
 * Static helpers that clean, compare and normalize phone numbers, mostly through libphonenumber's
 * PhoneNumberUtil. Normalized output is E.164 without the leading plus; numbers the library does
 * not accept as valid fall back to their bare digits. The JSONArray builders wrap these results.
 */
package ru.garvetor.mysender.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONArray;

public class PhoneValidator {

    private PhoneValidator() {
    }

    /**
     * Region lists that validate tries in order.
     */
    public static final String[] SNG = {"RU", "UA", "BY"};
    public static final String[] RU = {"RU"};

    /**
     * Tries each region in turn and returns the first parse that isValidNumber accepts. A parse
     * error ends the loop at once, exhausting the list throws NOT_A_NUMBER, and a null list
     * returns null without parsing.
     */
    public static Phonenumber.PhoneNumber validate(String string, String[] code) throws NumberParseException {

        Phonenumber.PhoneNumber number = null;

        if (code != null) {

            for (int i = 0; i < code.length; i++) {
                String s = code[i];

                number = PhoneNumberUtil.getInstance().parse(string, s);
                if (PhoneNumberUtil.getInstance().isValidNumber(number)) {
                    return number;
                }
            }

            throw new NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER, "");
        }

        return number;
    }

    public static String formatPhoneNumber(Phonenumber.PhoneNumber number) {
        // For example, +79001234567 becomes 79001234567.
        String phone = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        return phone.replace("+", "");
    }

    /**
     * Compares only the last ten characters after stripping separators, so '8 (900) 123-45-67' and
     * '+7 900 1234567' match.
     */
    public static boolean equalsPhonenumber(String number1, String number2) {

        return trimPhoneNumber(number1).equals(trimPhoneNumber(number2));
    }

    /**
     * Strips separators, then for strings over ten characters rewrites a leading '8' or '+7'
     * before the last ten to '7'. Other prefixes and shorter numbers pass through unchanged, e.g.
     * '8 900 123-45-67' gives '79001234567'.
     */
    public static String correctingPhonenumber(String phonenumber){
        String number = phonenumber.replaceAll(" ", "");
        number = number.replace("(", "");
        number = number.replace(")", "");
        number = number.replaceAll("-", "");

        if(number.length() > 10) {
            String prefix = number.substring(0, number.length()-10);
            String last = number.substring(number.length() - 10, number.length());

            if(prefix.equals("8") || prefix.equals("+7"))
                prefix = "7";

            number = prefix.concat(last);
        }

        return number;
    }

    public static String trimPhoneNumber(String number) {

        number = number.replaceAll(" ", "");
        number = number.replace("(", "");
        number = number.replace(")", "");
        number = number.replaceAll("-", "");

        if (number.length() > 10) {
            number = number.substring(number.length() - 10, number.length());
        }

        return number;
    }

    public static JSONArray getPhoneNumbers(String[] numbers) throws NumberParseException {

        JSONArray array = new JSONArray();

        for (int i = 0; i < numbers.length; i++) {

            array.put(getValidatePhonenumber(numbers[i]));
        }

        return array;
    }

    public static void validateNumbers(String[] numbers) throws NumberParseException {

       for (int i = 0; i < numbers.length; i++) {
           // Overwrites the caller's array in place, so if an exception is thrown, the earlier
           // entries are already converted.
           numbers[i] = getValidatePhonenumber(numbers[i]);
        }
    }

    public static JSONArray getPhoneNumber(String number) throws NumberParseException {

        JSONArray array = new JSONArray();
        array.put(formatPhoneNumber(validate(number, SNG)));

        return array;
    }

    /**
     * Parses with RU as the default region. Valid numbers come back as E.164 digits and others as
     * their digits only, rejecting anything over 15 digits, the E.164 maximum; strings the library
     * cannot parse throw from parse.
     */
    public static String getValidatePhonenumber(String number) throws NumberParseException {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(number, "RU");
        String phone;
        if(phoneUtil.isValidNumber(phonenumber)) {
            phone = phoneUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            phone = phone.replace("+", "");
        }else {
            phone = PhoneNumberUtil.normalizeDigitsOnly(number);

            if (phone.length() > 15)
                throw new NumberParseException(NumberParseException.ErrorType.TOO_LONG, "");
        }

        return phone;
    }

    /**
     * Builds a LIKE pattern from every digit but the first, each preceded by '%'; for example, '+7
     * 900' gives '%9%0%0'.
     */
    public static String getLikeQuery(String number){
        String phone = PhoneNumberUtil.normalizeDigitsOnly(number);
        StringBuilder sb = new StringBuilder();
        for(int i = 1;i < phone.length(); i++){
            sb.append("%").append(phone.charAt(i));
        }

        return sb.toString();
    }
}
