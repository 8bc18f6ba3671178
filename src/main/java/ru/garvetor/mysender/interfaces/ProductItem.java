package ru.garvetor.mysender.interfaces;

/**
 * An item of the products grid that binds itself to its view
 */
public interface ProductItem {
    void bind(android.view.View view);
}
