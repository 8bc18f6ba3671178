/*
 * Eight plain message type constants, from all to not-send, carrying nothing beyond name and
 * order.
 */
package ru.garvetor.mysender.enums;

public enum MessageType {
    MESSAGE_TYPE_ALL,
    MESSAGE_TYPE_INBOX,
    MESSAGE_TYPE_SENT,
    MESSAGE_TYPE_DRAFT,
    MESSAGE_TYPE_OUTBOX,
    MESSAGE_TYPE_FAILED,
    MESSAGE_TYPE_QUEUED,
    MESSAGE_TYPE_NOT_SEND;
}
