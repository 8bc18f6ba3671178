package ru.garvetor.mysender.enums;

/**
 * Перечисление, характеризущее, какие диалоги рассматривают в приложении
 */
public enum ConversationSource {
    internal, // внутренние диалоги
    external, // диалоги, полученные через SMS
    mixed // все диалоги
}
