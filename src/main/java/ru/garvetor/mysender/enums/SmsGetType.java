/*
 * Three plain constants: incoming, outcoming and conversations.
 */
package ru.garvetor.mysender.enums;

public enum SmsGetType {
    incoming,outcoming,conversations;
}
