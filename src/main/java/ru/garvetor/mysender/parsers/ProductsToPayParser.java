/*
 * Builds the list of payable products from a server response and sorts them into groups. Products
 * come from "result". When a "group" array is present, each ProductGroup built from it collects
 * the products whose group ID equals its own; otherwise every product goes into one fallback
 * group. Entries that fail to parse are reported through ConstsManager.debug and skipped.
 */
package ru.garvetor.mysender.parsers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ProductGroup;
import ru.garvetor.mysender.beans.ProductPayBean;
import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.utils.ConstsManager;

/**
 * Парсер для обработки ответа сервера на запрос списка доступных услуг платежа.
 */
public class ProductsToPayParser extends AbsParser {
    private static final String GROUP = "group";
    private static final String DEBUG = ProductsToPayParser.class.getSimpleName();

    @Override
    public void parse(JSONObject jsonObject, ResponseBean responseBean) throws JSONException {
        JSONArray products = jsonObject.getJSONArray("result");
        ArrayList<ProductPayBean> productList = new ArrayList<ProductPayBean>(products.length());

        //обрабатываем продукты
        for (int i = 0; i < products.length(); i++) {
            try {
                JSONObject product = products.getJSONObject(i);
                ProductPayBean productPayBean = new ProductPayBean();
                productPayBean.setId(product.getString("id"));
                productPayBean.setTitle(product.getString("title"));
                productPayBean.setPrice(product.getString("price"));
                // optLong yields 0 when "group" is absent or not numeric, so such a product only
                // joins a group whose ID is 0.
                productPayBean.setGroupID(product.optLong("group"));
                productList.add(productPayBean);
            } catch (JSONException e) {
                ConstsManager.debug(DEBUG, e.toString());
            }
        }

        List<ProductGroup> productGroups = new ArrayList<ProductGroup>();
        //обрабатываем группы продуктов
        if (jsonObject.has(GROUP)) {
            JSONArray groupJsonArray = jsonObject.getJSONArray(GROUP);
            for (int i = 0; i < groupJsonArray.length(); i++) {
                try {
                    JSONObject groupJson = groupJsonArray.getJSONObject(i);
                    productGroups.add(new ProductGroup(groupJson));
                } catch (JSONException e) {
                    ConstsManager.debug(DEBUG, e.toString());
                }
            }

            // Each product is added to every group whose ID equals its group ID, and a product
            // whose ID matches no group ends up in none. The work grows with groups times
            // products.
            for (ProductGroup productGroup : productGroups) {
                for (ProductPayBean pb : productList) {
                    if (productGroup.getId() == pb.getGroupID()) {
                        productGroup.addProductPayBean(pb);
                    }
                }
            }
        } else {
            //групп нет, поэтому все услуги объединяем в одну группу "Безлимитные SMS"
            ProductGroup productGroup = new ProductGroup("Безлимитные SMS");
            // The fallback group takes the whole product list, including any group IDs the
            // products carry.
            productGroup.setProductPayBeans(productList);
            productGroups.add(productGroup);
        }
        responseBean.setProductGroups(productGroups);
    }
}
