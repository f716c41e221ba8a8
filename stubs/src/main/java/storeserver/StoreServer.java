// Stand-in for the store's server, which can't be had: the app's data service calls this class
// in-process where the app would call the store's HTTP API. It loads the store's data from a JSON
// file (the file named by the system property "store.data", else stubs/data/store.json) and does
// the work on it: banners, categories, product pages with sort and filter, search, product details,
// wishlists, cart pricing with coupons, stock checks, sign-in, addresses, orders, cashback, checkout,
// enquiries and the app's config and pages. Everything is kept in memory; the file is only read.
// Every method returns fresh JSON objects the caller may keep; pages are 1-based.
package storeserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StoreServer {

    private final File dir;
    private final JSONObject data;
    private final JSONObject config;
    private final Map<String, JSONObject> categories = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> variants = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> variantProducts = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> customers = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Set<String>> wishlists = new HashMap<String, Set<String>>();
    private final List<JSONObject> orders = new ArrayList<JSONObject>();
    private final List<JSONObject> enquiries = new ArrayList<JSONObject>();
    private int lastOrderId = 1000;

    public StoreServer() {
        File file = new File(System.getProperty("store.data", "stubs/data/store.json")).getAbsoluteFile();
        dir = file.getParentFile();
        try {
            data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the store data " + file, e);
        }
        config = data.optJSONObject("config");
        for (JSONObject c : list(data.optJSONArray("categories"))) {
            categories.put(c.optString("id"), c);
        }
        for (JSONObject p : list(data.optJSONArray("products"))) {
            products.put(p.optString("id"), p);
            for (JSONObject v : list(p.optJSONArray("variants"))) {
                variants.put(v.optString("id"), v);
                variantProducts.put(v.optString("id"), p);
            }
        }
        for (JSONObject c : list(data.optJSONArray("customers"))) {
            String id = c.optString("id");
            customers.put(id, c);
            wishlists.put(id, new LinkedHashSet<String>(strings(c.optJSONArray("wishlist"))));
            for (JSONObject order : list(c.optJSONArray("orders"))) {
                orders.add(put(copy(order), "customer_id", id));
                lastOrderId = Math.max(lastOrderId, order.optInt("id"));
            }
        }
    }

    // ---- config and pages ----

    public JSONObject config() {
        return copy(config);
    }

    public JSONArray infoItems() {
        return copy(data.optJSONArray("info_items"));
    }

    public JSONArray moreItems() {
        return copy(data.optJSONArray("more_items"));
    }

    /** The more page's flags (from the config) and section titles. */
    public JSONObject morePage() {
        JSONObject page = copy(data.optJSONObject("more_page"));
        put(page, "is_contact_us", config.optBoolean("is_contact_us"));
        return put(page, "is_show_your_love", config.optBoolean("is_show_your_love"));
    }

    public JSONObject account() {
        String url = config.optString("account_url");
        return obj("is_myaccount_avail", !url.isEmpty(), "url", url);
    }

    public JSONArray faq() {
        return copy(data.optJSONArray("faq"));
    }

    public JSONObject contact() {
        return copy(data.optJSONObject("contact"));
    }

    // ---- banners and categories ----

    public JSONArray sliders() {
        return banners(data.optJSONArray("sliders"));
    }

    public JSONArray banners() {
        return banners(data.optJSONArray("banners"));
    }

    public JSONObject categoryBanner() {
        return bannerJson(data.optJSONObject("category_banner"));
    }

    /** One page of the top-level categories, each with its children. */
    public JSONObject categories(int page) {
        List<JSONObject> top = new ArrayList<JSONObject>();
        for (JSONObject c : categories.values()) {
            if (c.optString("parent_id").isEmpty()) {
                top.add(categoryJson(c));
            }
        }
        return page("categories", top, page);
    }

    // ---- products ----

    public JSONObject homeProducts(int page) {
        List<JSONObject> home = new ArrayList<JSONObject>();
        for (JSONObject p : products.values()) {
            if (p.optBoolean("home")) {
                home.add(productJson(p, false));
            }
        }
        return page("products", home, page);
    }

    /**
     * One page of a category's products (its children's included), filtered by option values and
     * sorted by the sort type whose value is sortValue, else by the category's sort order.
     */
    public JSONObject products(String categoryId, int page, String sortValue, JSONArray filters) {
        List<JSONObject> found = productsIn(categoryId);
        Map<String, Set<String>> wanted = new LinkedHashMap<String, Set<String>>();
        for (JSONObject f : list(filters)) {
            if (!wanted.containsKey(f.optString("name"))) {
                wanted.put(f.optString("name"), new LinkedHashSet<String>());
            }
            wanted.get(f.optString("name")).add(f.optString("value"));
        }
        List<JSONObject> kept = new ArrayList<JSONObject>();
        for (JSONObject p : found) {
            boolean match = true;
            for (Map.Entry<String, Set<String>> e : wanted.entrySet()) {
                match &= hasOptionValue(p, e.getKey(), e.getValue());
            }
            if (match) {
                kept.add(p);
            }
        }
        JSONObject sort = sortType(sortValue);
        if (sort == null && categories.containsKey(categoryId)) {
            sort = sortType(categories.get(categoryId).optString("sort_order"));
        }
        if (sort != null) {
            final String by = sort.optString("order_by");
            final int direction = "desc".equalsIgnoreCase(sort.optString("order_direction")) ? -1 : 1;
            Collections.sort(kept, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    int order = "price".equals(by) ? Double.compare(lowestPrice(a), lowestPrice(b))
                            : a.optString(by).toLowerCase(Locale.ROOT).compareTo(b.optString(by).toLowerCase(Locale.ROOT));
                    return direction * order;
                }
            });
        }
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject p : kept) {
            out.add(productJson(p, false));
        }
        return page("products", out, page);
    }

    public JSONArray sortTypes() {
        return copy(data.optJSONArray("sort_types"));
    }

    /** Every option value of the category's products, as filters {name, value}. */
    public JSONArray filters(String categoryId) {
        Set<String> seen = new LinkedHashSet<String>();
        JSONArray out = new JSONArray();
        for (JSONObject p : productsIn(categoryId)) {
            for (JSONObject option : list(p.optJSONArray("options"))) {
                for (String value : strings(option.optJSONArray("values"))) {
                    if (!"Default Title".equals(value) && seen.add(option.optString("name") + "\n" + value)) {
                        out.put(obj("name", option.optString("name"), "value", value));
                    }
                }
            }
        }
        return out;
    }

    /** Products whose title, description or tags hold every word of the keywords (any case). */
    public JSONObject search(String keywords, int page) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        String trimmed = keywords.trim().toLowerCase(Locale.ROOT);
        for (JSONObject p : products.values()) {
            String text = (p.optString("title") + " " + p.optString("description").replaceAll("<[^>]*>", " ")
                    + " " + String.join(" ", strings(p.optJSONArray("tags")))).toLowerCase(Locale.ROOT);
            boolean match = !trimmed.isEmpty();
            for (String word : trimmed.split("\\s+")) {
                match &= text.contains(word);
            }
            if (match) {
                found.add(productJson(p, false));
            }
        }
        return page("products", found, page);
    }

    /** The full product, or null when there is no such product. */
    public JSONObject product(String id) {
        return products.containsKey(id) ? productJson(products.get(id), true) : null;
    }

    /** {is_desc_url, description}: the description page's URL when the product has one, else its HTML. */
    public JSONObject description(String id) {
        JSONObject p = products.get(id);
        if (p == null) {
            return null;
        }
        boolean isUrl = p.has("description_url");
        return obj("is_desc_url", isUrl, "description", p.optString(isUrl ? "description_url" : "description"));
    }

    // ---- wishlist ----

    /**
     * Merges the given product ids into the customer's saved wishlist and returns the merged list as
     * full products. A guest (null or unknown customer) has nothing saved: the given ones come back.
     */
    public JSONArray syncWishlist(String customerId, JSONArray productIds) {
        Set<String> merged = new LinkedHashSet<String>(strings(productIds));
        if (wishlists.containsKey(customerId)) {
            merged.addAll(wishlists.get(customerId));
            wishlists.put(customerId, merged);
        }
        JSONArray out = new JSONArray();
        for (String id : merged) {
            if (products.containsKey(id)) {
                out.put(productJson(products.get(id), true));
            }
        }
        return out;
    }

    /** Saves the customer's wishlist as the given product ids (a guest has nothing saved). */
    public void saveWishlist(String customerId, JSONArray productIds) {
        if (wishlists.containsKey(customerId)) {
            wishlists.put(customerId, new LinkedHashSet<String>(strings(productIds)));
        }
    }

    // ---- cart ----

    /**
     * Prices cart lines [{variant_id, quantity}]: each line's quantity capped at the stock, the
     * summary lines, the total and, when a code is given, the coupon's result. No lines, no summary.
     */
    public JSONObject priceCart(JSONArray lines, String couponCode) {
        JSONArray outLines = new JSONArray();
        double subtotal = 0;
        double discount = 0;
        double shipping = 0;
        Map<String, Double> goodsByLine = new LinkedHashMap<String, Double>();
        Map<String, String> productByLine = new HashMap<String, String>();
        for (JSONObject line : list(lines)) {
            String id = line.optString("variant_id");
            JSONObject v = variants.get(id);
            int available = v == null ? 0 : stock(v);
            int quantity = v == null ? 0 : Math.max(0, available < 0 ? line.optInt("quantity")
                    : Math.min(line.optInt("quantity"), available));
            outLines.put(obj("variant_id", id, "quantity", quantity, "available", available));
            if (quantity > 0) {
                double price = v.optDouble("price");
                double mrp = Math.max(price, v.optDouble("mrp", price));
                subtotal += mrp * quantity;
                discount += (mrp - price) * quantity;
                shipping += v.optDouble("shipping_charge", 0) * quantity;
                goodsByLine.put(id, price * quantity + (goodsByLine.containsKey(id) ? goodsByLine.get(id) : 0));
                productByLine.put(id, variantProducts.get(id).optString("id"));
            }
        }
        JSONObject result = obj("lines", outLines);
        double couponAmount = 0;
        String code = couponCode;
        if (couponCode != null) {
            JSONObject coupon = null;
            for (JSONObject c : list(data.optJSONArray("coupons"))) {
                if (c.optString("code").equalsIgnoreCase(couponCode.trim())) {
                    coupon = c;
                    code = c.optString("code");
                }
            }
            String status = "status_coupon_fail";
            String message;
            if (coupon == null) {
                message = "The coupon code " + code + " is not valid.";
            } else if (subtotal - discount < coupon.optDouble("min_subtotal", 0)) {
                message = "Spend at least " + money(coupon.optDouble("min_subtotal"))
                        + " to use the coupon " + code + ".";
            } else {
                // a coupon without product_ids applies to every line
                List<String> only = strings(coupon.optJSONArray("product_ids"));
                double eligible = 0;
                int matched = 0;
                for (Map.Entry<String, Double> e : goodsByLine.entrySet()) {
                    if (only.isEmpty() || only.contains(productByLine.get(e.getKey()))) {
                        eligible += e.getValue();
                        matched++;
                    }
                }
                couponAmount = round("percent".equals(coupon.optString("type"))
                        ? eligible * coupon.optDouble("value") / 100 : Math.min(coupon.optDouble("value"), eligible));
                if (matched == 0) {
                    message = "The coupon " + code + " does not apply to the items in your cart.";
                } else if (matched < goodsByLine.size()) {
                    status = "partial_success";
                    message = "The coupon " + code + " applies to " + matched + " of " + goodsByLine.size()
                            + " items: you save " + money(couponAmount) + ".";
                } else {
                    status = "success";
                    message = "The coupon " + code + " is applied: you save " + money(couponAmount) + ".";
                }
            }
            put(result, "coupon", obj("status", status, "message", message, "code", code));
        }
        double tax = round((subtotal - discount - couponAmount) * config.optDouble("tax_percent", 0) / 100);
        JSONArray summary = new JSONArray();
        if (lines.length() > 0) {
            summary.put(obj("name", "Subtotal", "value", round(subtotal), "addition", true));
            if (round(discount) > 0) {
                summary.put(obj("name", "Discount", "value", round(discount), "addition", false));
            }
            if (couponAmount > 0) {
                summary.put(obj("name", "Coupon " + code, "value", couponAmount, "addition", false));
            }
            summary.put(obj("name", "Shipping", "value", round(shipping), "addition", true));
            summary.put(obj("name", "Tax", "value", tax, "addition", true));
        }
        put(result, "summary", summary);
        return put(result, "total", round(round(subtotal) - round(discount) - couponAmount + round(shipping) + tax));
    }

    /** Checks cart lines against the stock: {valid, changed [{variant_id, product_id, available, message}]}. */
    public JSONObject validateCart(JSONArray lines) {
        JSONArray changed = new JSONArray();
        for (JSONObject line : list(lines)) {
            String id = line.optString("variant_id");
            JSONObject v = variants.get(id);
            int available = v == null ? 0 : stock(v);
            if (v == null || available >= 0 && (available < line.optInt("quantity") || available == 0)) {
                String productId = v == null ? null : variantProducts.get(id).optString("id");
                String message = available == 0 ? "Sorry, this item is out of stock."
                        : "Only " + available + " left in stock.";
                changed.put(obj("variant_id", id, "product_id", productId, "available", available, "message", message));
            }
        }
        return obj("valid", changed.length() == 0, "changed", changed);
    }

    // ---- customers ----

    /**
     * {ok: true, customer {id, name, email}} for a customer of the data with that password; everyone
     * else gets {ok: false, message}.
     */
    public JSONObject signIn(String email, String password) {
        for (JSONObject c : customers.values()) {
            if (email != null && c.optString("email").equalsIgnoreCase(email.trim())
                    && c.optString("password").equals(password)) {
                return obj("ok", true, "customer",
                        obj("id", c.optString("id"), "name", c.optString("name"), "email", c.optString("email")));
            }
        }
        return obj("ok", false, "message", "The email or password is not correct.");
    }

    public JSONArray addresses(String customerId) {
        return customers.containsKey(customerId)
                ? copy(customers.get(customerId).optJSONArray("addresses")) : new JSONArray();
    }

    /** The customer's orders, newest first: those of the data and those placed here. */
    public JSONArray orders(String customerId) {
        JSONArray out = new JSONArray();
        for (JSONObject order : orders) {
            if (order.optString("customer_id").equals(customerId)) {
                out.put(copy(order));
            }
        }
        return out;
    }

    public JSONObject cashback(String customerId) {
        JSONArray entries = customers.containsKey(customerId)
                ? copy(customers.get(customerId).optJSONArray("cashback")) : new JSONArray();
        double balance = 0;
        for (JSONObject entry : list(entries)) {
            balance += entry.optDouble("amount");
        }
        return obj("balance", round(balance), "entries", entries);
    }

    // ---- checkout ----

    public String checkoutUrl(JSONArray lines) {
        StringBuilder items = new StringBuilder();
        for (JSONObject line : list(lines)) {
            items.append(items.length() > 0 ? "," : "").append(line.optString("variant_id"))
                    .append(':').append(line.optInt("quantity"));
        }
        return config.optString("store_url") + "/checkout?items=" + items;
    }

    public JSONArray returnUrlMarkers() {
        return copy(data.optJSONArray("return_url_markers"));
    }

    /**
     * Records an order for the lines that are in stock (priced as priceCart does, with the coupon
     * when one is given), takes them from the stock and returns the order; null when no line is in
     * stock.
     */
    public JSONObject placeOrder(String customerId, JSONArray lines, String addressId, String couponCode) {
        JSONObject priced = priceCart(lines, couponCode);
        JSONArray items = new JSONArray();
        for (JSONObject line : list(priced.optJSONArray("lines"))) {
            JSONObject v = variants.get(line.optString("variant_id"));
            int quantity = line.optInt("quantity");
            if (quantity > 0) {
                JSONObject p = variantProducts.get(v.optString("id"));
                List<String> values = strings(v.optJSONArray("options"));
                values.remove("Default Title");
                items.put(obj("product_id", p.optString("id"), "variant_id", v.optString("id"),
                        "title", p.optString("title"), "variant_title", String.join(" / ", values),
                        "quantity", quantity, "price", v.optDouble("price")));
                if (stock(v) >= 0) {
                    put(v, "inventory_quantity", stock(v) - quantity);
                }
            }
        }
        if (items.length() == 0) {
            return null;
        }
        JSONObject address = null;
        for (JSONObject a : list(addresses(customerId))) {
            if (a.optString("id").equals(addressId)) {
                address = a;
            }
        }
        JSONObject order = obj("id", String.valueOf(++lastOrderId),
                "date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                "items", items, "total", priced.optDouble("total"), "status", "Placed",
                "customer_id", customerId, "address", address);
        orders.add(0, order);
        return copy(order);
    }

    // ---- enquiries ----

    public void enquiry(JSONObject fields) {
        enquiries.add(copy(fields));
    }

    public JSONArray enquiries() {
        JSONArray out = new JSONArray();
        for (JSONObject e : enquiries) {
            out.put(copy(e));
        }
        return out;
    }

    // ---- building the answers ----

    private JSONArray banners(JSONArray source) {
        JSONArray out = new JSONArray();
        for (JSONObject b : list(source)) {
            out.put(bannerJson(b));
        }
        return out;
    }

    /** A banner with its image as {url} and, for a category banner, the category it opens. */
    private JSONObject bannerJson(JSONObject b) {
        JSONObject out = copy(b);
        put(out, "image", obj("url", url(b.optString("image"))));
        String type = b.optString("type");
        if (("category".equals(type) || "sub_categories".equals(type)) && categories.containsKey(b.optString("link"))) {
            put(out, "category", categoryJson(categories.get(b.optString("link"))));
        }
        return out;
    }

    private JSONObject categoryJson(JSONObject c) {
        JSONArray children = new JSONArray();
        for (JSONObject child : categories.values()) {
            if (child.optString("parent_id").equals(c.optString("id"))) {
                children.put(categoryJson(child));
            }
        }
        return put(copy(c), "children", children);
    }

    /** The products of a category and of its children, in data order. */
    private List<JSONObject> productsIn(String categoryId) {
        Set<String> ids = new LinkedHashSet<String>();
        if (categories.containsKey(categoryId)) {
            ids.add(categoryId);
        }
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JSONObject c : categories.values()) {
                grew |= ids.contains(c.optString("parent_id")) && ids.add(c.optString("id"));
            }
        }
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject p : products.values()) {
            for (String id : strings(p.optJSONArray("category_ids"))) {
                if (ids.contains(id) && !out.contains(p)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /**
     * A product as the app reads it. Lists carry no description or size chart (details_loaded
     * false); the full product does.
     */
    private JSONObject productJson(JSONObject p, boolean details) {
        String id = p.optString("id");
        JSONArray options = new JSONArray();
        int position = 0;
        for (JSONObject option : list(p.optJSONArray("options"))) {
            position++;
            options.put(obj("id", id + "-" + position, "name", option.optString("name"), "position", position,
                    "values", copy(option.optJSONArray("values"))));
        }
        JSONArray variantArray = new JSONArray();
        List<String> productImages = strings(p.optJSONArray("images"));
        for (JSONObject v : list(p.optJSONArray("variants"))) {
            // a variant's image keeps its position among the product's images
            JSONArray variantImages = new JSONArray();
            for (String path : strings(v.optJSONArray("images"))) {
                variantImages.put(obj("url", url(path), "position", productImages.indexOf(path) + 1));
            }
            variantArray.put(put(copy(v), "images", variantImages));
        }
        JSONObject out = obj("id", id, "title", p.optString("title"), "sold_by", p.optString("sold_by"),
                "url", config.optString("store_url") + "/product/" + p.optString("handle"),
                "enquiry_only", p.optBoolean("enquiry_only"), "details_loaded", details,
                "images", images(p.optJSONArray("images")), "options", options, "variants", variantArray,
                "validation_messages", new JSONArray());
        if (details) {
            put(out, "description", p.optString("description"));
            put(out, "size_chart", p.has("size_chart") ? copy(p.optJSONObject("size_chart")) : null);
        }
        return out;
    }

    /** Image paths as [{url, position}], positions from 1. */
    private JSONArray images(JSONArray paths) {
        JSONArray out = new JSONArray();
        List<String> list = strings(paths);
        for (int i = 0; i < list.size(); i++) {
            out.put(obj("url", url(list.get(i)), "position", i + 1));
        }
        return out;
    }

    /** A path relative to the data file's folder as a file: URL; a URL stays as it is. */
    private String url(String path) {
        return path.contains("://") ? path : new File(dir, path).toURI().toString();
    }

    private JSONObject page(String key, List<JSONObject> all, int page) {
        int size = config.optInt("page_size", 4);
        int from = Math.min(Math.max(page - 1, 0) * size, all.size());
        int to = Math.min(from + size, all.size());
        JSONArray items = new JSONArray();
        for (JSONObject o : all.subList(from, to)) {
            items.put(o);
        }
        return obj(key, items, "page", page, "end", to >= all.size());
    }

    private JSONObject sortType(String value) {
        for (JSONObject s : list(data.optJSONArray("sort_types"))) {
            if (s.optString("value").equals(value)) {
                return s;
            }
        }
        return null;
    }

    private boolean hasOptionValue(JSONObject p, String name, Set<String> values) {
        List<JSONObject> options = list(p.optJSONArray("options"));
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).optString("name").equals(name)) {
                for (JSONObject v : list(p.optJSONArray("variants"))) {
                    if (values.contains(v.optJSONArray("options").optString(i))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static double lowestPrice(JSONObject p) {
        double lowest = Double.MAX_VALUE;
        for (JSONObject v : list(p.optJSONArray("variants"))) {
            lowest = Math.min(lowest, v.optDouble("price"));
        }
        return lowest;
    }

    /** Units in stock; -1 when the variant's stock is not tracked. */
    private static int stock(JSONObject v) {
        return v.optBoolean("inventory_tracked") ? v.optInt("inventory_quantity", 0) : -1;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private String money(double value) {
        return config.optString("currency") + String.format(Locale.US, "%.2f", value);
    }

    // ---- org.json helpers (its exceptions are checked) ----

    /** A new object from name/value pairs; null values are left out. */
    private static JSONObject obj(Object... namesAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            put(o, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return o;
    }

    private static JSONObject put(JSONObject o, String name, Object value) {
        try {
            return o.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray copy(JSONArray a) {
        try {
            return new JSONArray(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optString(i));
        }
        return out;
    }
}
