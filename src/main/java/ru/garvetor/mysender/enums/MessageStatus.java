/*
 * Three states a sent message can be in: sent, delivered or not sent.
 */
package ru.garvetor.mysender.enums;

public enum MessageStatus {
    sent,
    delivered,
    not_send;
}
