package ru.garvetor.mysender.interfaces;

/**
 * Marker interface
 */
public interface ProductItem {
}
