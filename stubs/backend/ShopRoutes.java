// Part of the replacement for the app's backend server (see BackendServer): take-away shop: catalogue, carts, orders, payments, promo carts.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Carts are kept per gadget and owner: the signed-in user, else the api_session_token. A cart
 * made before signing in goes over to the user. Each cart line (a product, or a product in one
 * size) and each sub-product under it has an id of its own, the id the app's quantities and
 * removals name. Orders are kept per owner with the totals worked out as the app's order form
 * does: prices, sub-products, invoice discount, options, delivery price, tax.
 */
final class ShopRoutes {

    static final class Sub {
        long id;
        JsonObject price;
        int quantity;
    }

    static final class Line {
        long id;
        long productId;
        JsonObject size;
        Float customPrice;
        int quantity;
        final List<Sub> subs = new ArrayList<>();
    }

    static final class Cart {
        final List<Line> lines = new ArrayList<>();
        String deliveryType;
        JsonElement deliveryLocation;
        JsonObject options;
        Long discountId;
        String fromUser;
        JsonObject customFields;
        String paymentSolution;
    }

    private final BackendServer server;
    private final Map<String, Cart> carts = new HashMap<>();
    /** Placed orders with their owner ("owner") and gadget ("gadget_id"). */
    final List<JsonObject> orders = new ArrayList<>();
    /** Midtrans order ids handed out with a token, each with its cart's owner, until Midtrans reports the payment. */
    private final Map<String, String> midtransOwners = new HashMap<>();
    private long lastId = 5000;

    private ShopRoutes(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        ShopRoutes s = new ShopRoutes(server);
        STATES.put(server, s);
        String ta = BackendServer.APP + "/gadgets/{gadget}/take_away";
        server.route("GET", ta + "/datas.json", s::datas);
        server.route("GET", BackendServer.APP + "/ta_datas_search.json", s::searchAll);
        server.route("GET", ta + "/categories/{category}/{direction}.json", s::nextCategory);
        server.route("GET", ta + "/categories/{category}.json", call -> s.category(s.gadget(call), call.id("category"), call.queryLong("per_page", 20)));
        server.route("GET", ta + "/tabs.json", s::tabs);
        server.route("GET", ta + "/datas/{item}/{direction}.json", s::nextItem);
        server.route("POST", ta + "/cart/items.json", s::addItem);
        server.route("POST", ta + "/cart/products/{product}/add.json", call -> s.fast(call, true));
        server.route("DELETE", ta + "/cart/products/{product}/remove.json", call -> s.fast(call, false));
        server.route("GET", ta + "/cart.json", call -> s.cartJson(s.gadget(call), s.cart(call, s.gadget(call))));
        server.route("PUT", ta + "/cart.json", s::updateCart);
        server.route("DELETE", ta + "/cart/{type}/{line}.json", s::removeLine);
        server.route("POST", ta + "/cart/process.json", s::process);
        server.route("POST", ta + "/cart/confirm.json", call -> s.place(call, "paypal", "identifier"));
        server.route("POST", ta + "/cart/purchase/stripe.json", call -> s.place(call, "stripe", "stripe_token"));
        server.route("POST", ta + "/cart/purchase/points.json", call -> s.place(call, "points", null));
        server.route("POST", ta + "/cart/request_invoice.json", call -> s.place(call, null, null));
        server.route("GET", ta + "/cart/midtrans/token.json", s::midtransToken);
        server.route("POST", ta + "/cart/midtrans/notification.json", s::midtransNotification);
        server.route("POST", ta + "/orders/{order}/reorder.json", s::reorder);
        server.route("GET", BackendServer.APP + "/end_users/orders/period/{period}.json", s::history);
        server.route("GET", BackendServer.APP + "/gadgets/{gadget}/promo/carts.json", s::promoCarts);
    }

    // ---------------------------------------------------------------- catalogue

    private Object datas(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        String text = call.query.get("search[text]");
        String load = call.query.get("load");
        long category = call.queryLong("category_id", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : items(gadget)) {
            boolean isCategory = isCategory(item);
            boolean keep = text != null && !text.isBlank()
                    ? !isCategory && matches(item, text)
                    && ("all_levels".equals(call.query.get("scope")) || (long) num(item, "parent_id") == category)
                    : (long) num(item, "parent_id") == category;
            if (keep && ("categories".equals(load) ? isCategory : !"items".equals(load) || !isCategory)) {
                found.add(served(gadget, item));
            }
        }
        return page(found, call);
    }

    private Object searchAll(BackendServer.Call call) {
        String text = call.query.get("search[text]");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject gadget : shops()) {
            for (JsonObject item : items(gadget)) {
                if (!isCategory(item) && (text == null || matches(item, text))) {
                    found.add(served(gadget, item));
                }
            }
        }
        return page(found, call);
    }

    private JsonObject category(JsonObject gadget, long id, long perPage) {
        JsonObject category = find(gadget, id);
        if (!isCategory(category)) {
            throw new BackendServer.ApiError(404, "Category " + id + " not found");
        }
        JsonObject out = served(gadget, category);
        out.addProperty("total_pages_count", ((long) num(out, "items_count") + Math.max(1, perPage) - 1) / Math.max(1, perPage));
        return out;
    }

    private Object nextCategory(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        JsonObject category = find(gadget, call.id("category"));
        JsonObject sibling = sibling(gadget, category, call.params.get("direction"), ShopRoutes::isCategory);
        return category(gadget, (long) num(sibling, "id"), call.queryLong("per_page", 20));
    }

    private Object nextItem(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        JsonObject item = find(gadget, call.id("item"));
        return served(gadget, sibling(gadget, item, call.params.get("direction"), i -> !isCategory(i)));
    }

    private JsonObject sibling(JsonObject gadget, JsonObject item, String direction, Predicate<JsonObject> kind) {
        List<JsonObject> siblings = new ArrayList<>();
        for (JsonObject other : items(gadget)) {
            if (kind.test(other) && num(other, "parent_id") == num(item, "parent_id")) {
                siblings.add(other);
            }
        }
        siblings.sort(Comparator.comparingDouble(i -> num(i, "position")));
        int at = siblings.indexOf(item) + ("prev".equals(direction) ? -1 : 1);
        if (!"prev".equals(direction) && !"next".equals(direction) || at < 0 || at >= siblings.size()) {
            throw new BackendServer.ApiError(404, "No " + direction + " item");
        }
        return siblings.get(at);
    }

    private Object tabs(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        JsonArray hot = new JsonArray();
        JsonArray newest = new JsonArray();
        JsonArray discounted = new JsonArray();
        List<JsonObject> products = new ArrayList<>();
        for (JsonObject item : items(gadget)) {
            if (!isCategory(item)) {
                products.add(served(gadget, item));
            }
        }
        products.sort(Comparator.comparingDouble(i -> num(i, "position")));
        for (JsonObject product : products) {
            if (bool(product, "is_hot")) {
                hot.add(product);
            }
            if (num(product, "discount") > 0) {
                discounted.add(product);
            }
        }
        products.sort(Comparator.comparingDouble(i -> -num(i, "id")));
        products.subList(0, Math.min(10, products.size())).forEach(newest::add);
        JsonObject out = new JsonObject();
        out.add("hot_items", hot);
        out.add("newest_items", newest);
        out.add("discounted_items", discounted);
        return out;
    }

    private static JsonObject page(List<JsonObject> found, BackendServer.Call call) {
        int perPage = (int) Math.max(1, call.queryLong("per_page", 20));
        int page = (int) Math.max(1, call.queryLong("page", 1));
        int from = Math.min(found.size(), (page - 1) * perPage);
        JsonArray items = new JsonArray();
        found.subList(from, Math.min(found.size(), from + perPage)).forEach(items::add);
        JsonObject out = new JsonObject();
        out.add("items", items);
        out.addProperty("total_pages_count", (found.size() + perPage - 1) / perPage);
        return out;
    }

    /** An item as served: a category with the counts of its children. */
    private JsonObject served(JsonObject gadget, JsonObject item) {
        JsonObject out = item.deepCopy();
        if (isCategory(item)) {
            int count = 0;
            int products = 0;
            for (JsonObject child : items(gadget)) {
                if (num(child, "parent_id") == num(item, "id")) {
                    count++;
                    products += isCategory(child) ? 0 : 1;
                }
            }
            out.addProperty("items_count", count);
            out.addProperty("products_count", products);
        }
        return out;
    }

    // ---------------------------------------------------------------- cart

    private Object addItem(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        JsonObject body = json(call);
        JsonObject item = body.has("item") && body.get("item").isJsonObject() ? body.getAsJsonObject("item") : null;
        if (item == null) {
            throw new BackendServer.ApiError(422, "item is missing");
        }
        JsonObject product = product(gadget, (long) num(item, "product_id"));
        Cart cart = cart(call, gadget);
        JsonObject size = null;
        if (item.has("priced_size_id") && !item.get("priced_size_id").isJsonNull()) {
            size = byId(product.getAsJsonArray("priced_sizes"), item.get("priced_size_id").getAsLong(), "Size");
        }
        List<JsonObject> subs = new ArrayList<>();
        if (item.has("sub_product_ids") && item.get("sub_product_ids").isJsonArray()) {
            JsonArray choices = new JsonArray();
            (product.has("subproducts") ? product.getAsJsonArray("subproducts") : new JsonArray()).forEach(group -> choices.addAll(group.getAsJsonObject().getAsJsonArray("children")));
            for (JsonElement id : item.getAsJsonArray("sub_product_ids")) {
                subs.add(byId(choices, id.getAsLong(), "Sub-product"));
            }
        }
        Float customPrice = item.has("custom_price") && !item.get("custom_price").isJsonNull() ? item.get("custom_price").getAsFloat() : null;
        if (customPrice != null && customPrice < 0) {
            throw new BackendServer.ApiError(422, "Price must not be negative");
        }
        int quantity = Math.max(1, (int) num(item, "quantity", 1));
        Line line = null;
        if (!bool(item, "is_new")) {
            for (Line other : cart.lines) {
                if (other.productId == num(product, "id") && other.size == size && other.subs.isEmpty() && subs.isEmpty()
                        && java.util.Objects.equals(other.customPrice, customPrice)) {
                    line = other;
                }
            }
        }
        int added = allowed(cart, product, quantity, line == null ? Math.max(quantity, (int) num(product, "base_qty", 1)) : quantity);
        if (added > 0) {
            if (line == null) {
                line = newLine(cart, product, size, customPrice);
                for (JsonObject sub : subs) {
                    Sub s = new Sub();
                    s.id = ++lastId;
                    s.price = sub;
                    s.quantity = 1;
                    line.subs.add(s);
                }
            }
            line.quantity += added;
        }
        return addResponse(added, 0);
    }

    private Object fast(BackendServer.Call call, boolean add) {
        JsonObject gadget = gadget(call);
        JsonObject product = product(gadget, call.id("product"));
        Cart cart = cart(call, gadget);
        Line line = null;
        // A fast add goes to the product's plain line; a fast removal takes from its last line of any kind.
        for (Line other : cart.lines) {
            if (other.productId == num(product, "id") && (!add || other.size == null && other.subs.isEmpty() && other.customPrice == null)) {
                line = other;
            }
        }
        int base = Math.max(1, (int) num(product, "base_qty", 1));
        if (add) {
            int added = allowed(cart, product, 1, line == null ? base : 1);
            if (added > 0) {
                if (line == null) {
                    line = newLine(cart, product, null, null);
                }
                line.quantity += added;
            }
            return addResponse(added, 0);
        }
        if (line == null) {
            return addResponse(0, 0);
        }
        int removed = line.quantity <= base ? line.quantity : 1;
        line.quantity -= removed;
        if (line.quantity == 0) {
            cart.lines.remove(line);
        }
        return addResponse(0, removed);
    }

    /** How many units may really be added: within the product's per-order maximum and its stock. */
    private static int allowed(Cart cart, JsonObject product, int wanted, int adding) {
        int inCart = 0;
        for (Line line : cart.lines) {
            inCart += line.productId == num(product, "id") ? line.quantity : 0;
        }
        int limit = Integer.MAX_VALUE;
        if (product.has("max_quantity_per_order") && !product.get("max_quantity_per_order").isJsonNull()) {
            limit = product.get("max_quantity_per_order").getAsInt();
        }
        if (!bool(product, "is_remaining_quantity_not_limited") && product.has("remaining_quantity")) {
            int pack = Math.max(1, (int) num(product, "quantity_in_pack", 1));
            limit = Math.min(limit, (int) num(product, "remaining_quantity") / pack);
        }
        return inCart + adding <= limit ? adding : 0;
    }

    private Line newLine(Cart cart, JsonObject product, JsonObject size, Float customPrice) {
        Line line = new Line();
        line.id = ++lastId;
        line.productId = (long) num(product, "id");
        line.size = size;
        line.customPrice = customPrice;
        cart.lines.add(line);
        return line;
    }

    private Object updateCart(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        JsonObject body = json(call);
        Cart cart = cart(call, gadget);
        JsonObject fields = body.has("cart") ? body.getAsJsonObject("cart") : new JsonObject();
        JsonObject quantities = fields.has("quantities") ? fields.getAsJsonObject("quantities") : new JsonObject();
        Map<String, Integer> lineQuantities = new HashMap<>();
        for (String kind : new String[]{"products", "sizes", "sub_products"}) {
            if (quantities.has(kind) && quantities.get(kind).isJsonObject()) {
                quantities.getAsJsonObject(kind).entrySet().forEach(e -> lineQuantities.put(e.getKey(), e.getValue().getAsInt()));
            }
        }
        for (Line line : new ArrayList<>(cart.lines)) {
            Integer quantity = lineQuantities.get(String.valueOf(line.id));
            if (quantity != null) {
                JsonObject product = product(gadget, line.productId);
                if (quantity > line.quantity && allowed(cart, product, quantity, quantity - line.quantity) == 0) {
                    throw new BackendServer.ApiError(422, str(product, "name") + ": not that many can be ordered");
                }
                line.quantity = quantity;
                if (quantity <= 0) {
                    cart.lines.remove(line);
                }
            }
            line.subs.removeIf(sub -> {
                Integer q = lineQuantities.get(String.valueOf(sub.id));
                if (q != null) {
                    sub.quantity = q;
                }
                return sub.quantity <= 0;
            });
        }
        if (fields.has("delivery_type")) {
            cart.deliveryType = fields.get("delivery_type").getAsString();
        }
        if (fields.has("delivery_location")) {
            cart.deliveryLocation = fields.get("delivery_location");
        }
        if (fields.has("options")) {
            cart.options = fields.getAsJsonObject("options");
        }
        if (fields.has("discount_id")) {
            cart.discountId = fields.get("discount_id").getAsLong();
        }
        if (fields.has("from_user")) {
            cart.fromUser = fields.get("from_user").getAsString();
        }
        if (fields.has("custom_fields")) {
            cart.customFields = fields.getAsJsonObject("custom_fields");
        }
        return null;
    }

    private Object removeLine(BackendServer.Call call) {
        Cart cart = cart(call, gadget(call));
        long id = call.id("line");
        boolean removed = cart.lines.removeIf(line -> line.id == id);
        for (Line line : cart.lines) {
            removed |= line.subs.removeIf(sub -> sub.id == id);
        }
        if (!removed) {
            throw new BackendServer.ApiError(404, "Cart item " + id + " not found");
        }
        return new JsonObject();
    }

    private static JsonObject addResponse(int added, int removed) {
        JsonObject out = new JsonObject();
        out.addProperty("items_added", added);
        out.addProperty("items_removed", removed);
        return out;
    }

    /** The cart as the app reads it (a TakeAwayOrder), with its total. */
    private JsonObject cartJson(JsonObject gadget, Cart cart) {
        JsonObject out = new JsonObject();
        JsonArray widgets = new JsonArray();
        widgets.add(gadget.get("id"));
        out.add("widgets", widgets);
        out.addProperty("status", "cart");
        JsonArray items = new JsonArray();
        double subtotal = 0;
        double discountable = 0;
        for (Line line : cart.lines) {
            JsonObject product = product(gadget, line.productId);
            double price = line.customPrice != null ? line.customPrice : line.size != null ? num(line.size, "price") : num(product, "price");
            double initial = line.customPrice != null || line.size != null ? price : num(product, "initial_price", price);
            JsonObject item = new JsonObject();
            item.addProperty("item_id", line.id);
            item.addProperty("item_type", line.size != null ? "size" : "product");
            item.addProperty("quantity", line.quantity);
            item.addProperty("price", price);
            item.addProperty("initial_price", initial);
            item.addProperty("discount", line.customPrice != null || line.size != null ? 0 : num(product, "discount"));
            item.addProperty("available", allowed(new Cart(), product, 0, line.quantity) > 0);
            item.add("product", served(gadget, product));
            if (line.size != null) {
                item.add("size", line.size);
            }
            double lineTotal = price * line.quantity;
            JsonArray subs = new JsonArray();
            for (Sub sub : line.subs) {
                JsonObject s = new JsonObject();
                s.addProperty("item_id", sub.id);
                s.addProperty("item_type", "subproduct");
                s.addProperty("quantity", sub.quantity);
                s.addProperty("price", num(sub.price, "price"));
                s.addProperty("initial_price", num(sub.price, "price"));
                s.addProperty("available", true);
                s.add("subproduct", sub.price);
                subs.add(s);
                lineTotal += num(sub.price, "price") * sub.quantity;
            }
            item.add("subproducts", subs);
            items.add(item);
            subtotal += lineTotal;
            discountable += bool(product, "is_disabled_invoice_discount") ? 0 : lineTotal;
        }
        double total = subtotal;
        if (cart.discountId != null) {
            total -= discountable * num(byId(gadget.getAsJsonArray("discounts"), cart.discountId, "Discount"), "percent") / 100;
        }
        boolean delivery = "delivery".equals(cart.deliveryType);
        double deliveryPrice = 0;
        JsonObject settings = gadget.getAsJsonObject("settings");
        if (cart.deliveryType != null && settings.has("delivery_options")) {
            for (JsonElement option : settings.getAsJsonArray("delivery_options")) {
                if (cart.deliveryType.equals(str(option.getAsJsonObject(), "name"))) {
                    deliveryPrice = num(option.getAsJsonObject(), "price");
                }
            }
        }
        total += deliveryPrice;
        JsonArray customOptions = new JsonArray();
        if (cart.options != null && settings.has("take_away_drop_downs")) {
            for (JsonElement dropDown : settings.getAsJsonArray("take_away_drop_downs")) {
                JsonObject d = dropDown.getAsJsonObject();
                JsonElement chosen = cart.options.get(String.valueOf((long) num(d, "id")));
                if (chosen == null || (bool(d, "is_delivery_related") && !delivery)) {
                    continue;
                }
                JsonObject option = byId(d.getAsJsonArray("options"), chosen.getAsLong(), "Option");
                total += num(option, "price");
                JsonObject o = new JsonObject();
                o.add("dropdown_name", d.get("name"));
                o.add("option_name", option.get("option"));
                o.add("price", option.get("price"));
                customOptions.add(o);
            }
        }
        double tax = num(gadget, "tax_percent");
        boolean taxIncluded = !gadget.has("tax_is_included") || bool(gadget, "tax_is_included");
        if (!taxIncluded) {
            total += total * tax / 100;
        }
        out.addProperty("total_price", Math.round(total * 100) / 100.0);
        out.addProperty("tax_percent", tax);
        out.addProperty("tax_is_included", taxIncluded);
        out.add("tax_title", gadget.get("tax_title"));
        out.addProperty("delivery_price", deliveryPrice);
        out.addProperty("delivery_type", cart.deliveryType);
        out.addProperty("payment_solution", cart.paymentSolution);
        out.addProperty("text", cart.fromUser);
        out.add("items", items);
        out.add("custom_options", customOptions);
        if (cart.deliveryLocation != null) {
            out.add("delivery_location", cart.deliveryLocation);
        }
        return out;
    }

    // ---------------------------------------------------------------- checkout

    /** Records the payment solution and checks the order before any payment step. */
    private Object process(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        Map<String, String> form = BackendServer.decodeForm(call.body);
        Cart cart = cart(call, gadget);
        String solution = form.get("cart[payment_solution]");
        boolean offered = false;
        for (JsonElement s : gadget.getAsJsonObject("settings").getAsJsonArray("payment_solutions")) {
            offered |= s.getAsString().equals(solution);
        }
        if (!offered) {
            throw new BackendServer.ApiError(422, "Payment solution " + solution + " is not offered");
        }
        check(gadget, cart);
        cart.paymentSolution = solution;
        return new JsonObject();
    }

    private void check(JsonObject gadget, Cart cart) {
        if (cart.lines.isEmpty()) {
            throw new BackendServer.ApiError(422, "The cart is empty");
        }
        JsonObject settings = gadget.getAsJsonObject("settings");
        JsonObject obligatory = settings.getAsJsonObject("settings_obligatory_fields");
        if (obligatory != null && obligatory.has("order") && obligatory.get("order").toString().contains("\"delivery_type\"") && cart.deliveryType == null) {
            throw new BackendServer.ApiError(422, "Delivery type can't be blank");
        }
        if ("delivery".equals(cart.deliveryType) && cart.deliveryLocation == null) {
            throw new BackendServer.ApiError(422, "Delivery address can't be blank");
        }
        if (!bool(settings, "is_allow_purchase_with_zero_price") && num(cartJson(gadget, cart), "total_price") <= 0) {
            throw new BackendServer.ApiError(422, "The order total must be above zero");
        }
    }

    /**
     * Places the processed cart as an order: for a given solution only when the cart was
     * processed with it (and the proof field is there), for invoice-like solutions (cash, card on
     * delivery, invoice...) with the one processed. Points are taken from the user's balance.
     */
    private Object place(BackendServer.Call call, String solution, String proofField) {
        JsonObject gadget = gadget(call);
        Map<String, String> form = BackendServer.decodeForm(call.body);
        Cart cart = cart(call, gadget);
        if (cart.paymentSolution == null || solution != null && !solution.equals(cart.paymentSolution)
                || solution == null && List.of("paypal", "stripe", "points", "midtrans").contains(cart.paymentSolution)) {
            throw new BackendServer.ApiError(422, "The cart was not processed for this payment");
        }
        if (proofField != null && (form.get(proofField) == null || form.get(proofField).isBlank())) {
            throw new BackendServer.ApiError(422, proofField + " is missing");
        }
        check(gadget, cart);
        JsonObject order = cartJson(gadget, cart);
        if ("points".equals(solution)) {
            AccountRoutes.addPoints(server, call, (long) num(gadget, "id"), -(int) Math.ceil(num(order, "total_price")));
        } else {
            awardPoints(AccountRoutes.currentUserId(call), gadget, order);
        }
        placeOrder(++lastId, owner(call), gadget, cart, order, proofField == null ? null : form.get(proofField));
        carts.values().remove(cart);
        return new JsonObject();
    }

    /** The points a signed-in buyer earns for an order not paid in points. */
    private void awardPoints(Long userId, JsonObject gadget, JsonObject order) {
        JsonObject settings = gadget.getAsJsonObject("settings");
        if (userId != null && num(settings, "amount_for_points") > 0) {
            AccountRoutes.addPoints(server, userId, (long) num(gadget, "id"),
                    (int) (num(order, "total_price") / num(settings, "amount_for_points")) * (int) num(settings, "points_reward"));
        }
    }

    private void placeOrder(long id, String owner, JsonObject gadget, Cart cart, JsonObject order, String proof) {
        order.addProperty("id", id);
        order.addProperty("status", "new");
        order.addProperty("created_at", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now(ZoneOffset.UTC).withNano(0)));
        order.addProperty("owner", owner);
        order.addProperty("gadget_id", (long) num(gadget, "id"));
        if (proof != null) {
            order.addProperty("payment_proof", proof);
        }
        if (cart.customFields != null) {
            JsonArray fields = new JsonArray();
            cart.customFields.entrySet().forEach(e -> {
                JsonObject f = new JsonObject();
                f.addProperty("id", Long.parseLong(e.getKey()));
                f.add("title", byId(gadget.getAsJsonObject("settings").getAsJsonArray("custom_order_fields"), f.get("id").getAsLong(), "Custom field").get("title"));
                f.add("value", e.getValue());
                fields.add(f);
            });
            order.add("custom_fields", fields);
        }
        orders.add(order);
    }

    /** Midtrans: only the token; the cart stays until Midtrans reports the payment to the merchant's server. */
    private Object midtransToken(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        Cart cart = cart(call, gadget);
        if (!"midtrans".equals(cart.paymentSolution)) {
            throw new BackendServer.ApiError(422, "The cart was not processed for this payment");
        }
        check(gadget, cart);
        String orderId = String.valueOf(++lastId);
        midtransOwners.put(orderId, owner(call));
        JsonObject out = new JsonObject();
        // This token is made up here and was never issued by Midtrans, so Midtrans' own Snap page
        // cannot open it, and the client key is a fixed value.
        out.addProperty("token", "midtrans-" + orderId);
        out.addProperty("client_key", "sample-client-key");
        out.addProperty("order_id", orderId);
        return out;
    }

    /** Midtrans' payment notification: a captured or settled payment places the order and drops the cart. */
    private Object midtransNotification(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        JsonObject body = json(call);
        String orderId = str(body, "order_id");
        if (!midtransOwners.containsKey(orderId)) {
            throw new BackendServer.ApiError(404, "Order " + orderId + " not found");
        }
        if (List.of("capture", "settlement").contains(str(body, "transaction_status"))) {
            String owner = midtransOwners.remove(orderId);
            Cart cart = carts.remove((long) num(gadget, "id") + "/" + owner);
            JsonObject order = cartJson(gadget, cart);
            awardPoints(owner.startsWith("user:") ? Long.valueOf(owner.substring(5)) : null, gadget, order);
            // Stored under the order id Midtrans was given with the token.
            placeOrder(Long.parseLong(orderId), owner, gadget, cart, order, str(body, "transaction_id"));
        }
        return new JsonObject();
    }

    private Object reorder(BackendServer.Call call) {
        JsonObject gadget = gadget(call);
        String owner = owner(call);
        long id = call.id("order");
        JsonObject order = null;
        for (JsonObject o : orders) {
            if (num(o, "id") == id && owner.equals(str(o, "owner"))) {
                order = o;
            }
        }
        if (order == null) {
            throw new BackendServer.ApiError(404, "Order " + id + " not found");
        }
        Cart cart = cart(call, gadget);
        for (JsonElement element : order.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject product = findOrNull(gadget, num(item.getAsJsonObject("product"), "id"));
            int quantity = (int) num(item, "quantity");
            if (product == null || allowed(cart, product, quantity, quantity) == 0) {
                continue;
            }
            JsonObject size = item.has("size") ? byId(product.getAsJsonArray("priced_sizes"), (long) num(item.getAsJsonObject("size"), "id"), "Size") : null;
            Line line = newLine(cart, product, size, null);
            line.quantity = quantity;
            for (JsonElement s : item.getAsJsonArray("subproducts")) {
                Sub sub = new Sub();
                sub.id = ++lastId;
                sub.price = s.getAsJsonObject().getAsJsonObject("subproduct");
                sub.quantity = (int) num(s.getAsJsonObject(), "quantity");
                line.subs.add(sub);
            }
        }
        return cartJson(gadget, cart);
    }

    private Object history(BackendServer.Call call) {
        Long user = AccountRoutes.currentUserId(call);
        if (user == null) {
            throw new BackendServer.ApiError(401, "Sign in to see your orders");
        }
        String period = call.params.get("period");
        OffsetDateTime since = "week".equals(period) ? OffsetDateTime.now(ZoneOffset.UTC).minusWeeks(1)
                : "month".equals(period) ? OffsetDateTime.now(ZoneOffset.UTC).minusMonths(1) : null;
        if (since == null && !"all".equals(period)) {
            throw new BackendServer.ApiError(404, "Unknown period " + period);
        }
        JsonArray list = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JsonObject order = orders.get(i);
            if (("user:" + user).equals(str(order, "owner"))
                    && (since == null || OffsetDateTime.parse(str(order, "created_at")).isAfter(since))) {
                list.add(order);
            }
        }
        JsonObject out = new JsonObject();
        out.add("orders", list);
        return out;
    }

    private Object promoCarts(BackendServer.Call call) {
        JsonArray list = new JsonArray();
        for (JsonObject gadget : shops()) {
            Cart cart = carts.get((long) num(gadget, "id") + "/" + owner(call));
            if (cart != null && !cart.lines.isEmpty()) {
                list.add(cartJson(gadget, cart));
            }
        }
        JsonObject out = new JsonObject();
        out.add("carts", list);
        return out;
    }

    // ---------------------------------------------------------------- owners and carts

    /** Placed orders, for tests. */
    static List<JsonObject> orders(BackendServer server) {
        return STATES.get(server).orders;
    }

    private static final Map<BackendServer, ShopRoutes> STATES = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private String owner(BackendServer.Call call) {
        Long user = AccountRoutes.currentUserId(call);
        if (user != null) {
            return "user:" + user;
        }
        String token = sessionToken(call);
        if (token == null || token.isBlank()) {
            throw new BackendServer.ApiError(422, "api_session_token is missing");
        }
        return "token:" + token;
    }

    private Cart cart(BackendServer.Call call, JsonObject gadget) {
        String key = (long) num(gadget, "id") + "/" + owner(call);
        Cart cart = carts.get(key);
        String token = sessionToken(call);
        if (cart == null && token != null && key.contains("/user:")) {
            cart = carts.remove((long) num(gadget, "id") + "/token:" + token);
        }
        if (cart == null) {
            cart = new Cart();
        }
        carts.put(key, cart);
        return cart;
    }

    private static String sessionToken(BackendServer.Call call) {
        String token = call.query.get("api_session_token");
        if (token == null && call.body != null && !call.body.isBlank()) {
            if (call.body.trim().startsWith("{")) {
                JsonObject body = JsonParser.parseString(call.body).getAsJsonObject();
                token = body.has("api_session_token") ? body.get("api_session_token").getAsString() : null;
            } else {
                token = BackendServer.decodeForm(call.body).get("api_session_token");
            }
        }
        return token;
    }

    // ---------------------------------------------------------------- data helpers

    private JsonObject gadget(BackendServer.Call call) {
        long id = call.id("gadget");
        for (JsonElement g : server.data.getAsJsonObject("content").getAsJsonArray("gadgets")) {
            if (num(g.getAsJsonObject(), "id") == id) {
                return g.getAsJsonObject();
            }
        }
        throw new BackendServer.ApiError(404, "Gadget " + id + " not found");
    }

    private List<JsonObject> shops() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement g : server.data.getAsJsonObject("content").getAsJsonArray("gadgets")) {
            if ("take_away".equals(str(g.getAsJsonObject(), "key")) && !bool(g.getAsJsonObject(), "is_blocked")) {
                list.add(g.getAsJsonObject());
            }
        }
        return list;
    }

    private static List<JsonObject> items(JsonObject gadget) {
        List<JsonObject> list = new ArrayList<>();
        if (gadget.has("items")) {
            gadget.getAsJsonArray("items").forEach(i -> list.add(i.getAsJsonObject()));
        }
        list.sort(Comparator.comparingDouble(i -> num(i, "position")));
        return list;
    }

    private static JsonObject findOrNull(JsonObject gadget, double id) {
        for (JsonObject item : items(gadget)) {
            if (num(item, "id") == id) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject find(JsonObject gadget, long id) {
        JsonObject item = findOrNull(gadget, id);
        if (item == null) {
            throw new BackendServer.ApiError(404, "Item " + id + " not found");
        }
        return item;
    }

    private static JsonObject product(JsonObject gadget, long id) {
        JsonObject item = find(gadget, id);
        if (isCategory(item)) {
            throw new BackendServer.ApiError(422, "Item " + id + " is a category");
        }
        return item;
    }

    private static JsonObject byId(JsonArray list, long id, String what) {
        if (list != null) {
            for (JsonElement e : list) {
                if (num(e.getAsJsonObject(), "id") == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new BackendServer.ApiError(422, what + " " + id + " not found");
    }

    private static JsonObject json(BackendServer.Call call) {
        return call.body == null || call.body.isBlank() ? new JsonObject() : JsonParser.parseString(call.body).getAsJsonObject();
    }

    private static boolean isCategory(JsonObject item) {
        return "category".equals(str(item, "type"));
    }

    private static boolean matches(JsonObject item, String text) {
        String needle = text.trim().toLowerCase(Locale.ROOT);
        for (String field : new String[]{"title", "name", "description"}) {
            String value = str(item, field);
            if (value != null && value.replaceAll("<[^>]*>", "").toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static String str(JsonObject object, String field) {
        JsonElement value = object == null ? null : object.get(field);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static double num(JsonObject object, String field) {
        return num(object, field, 0);
    }

    private static double num(JsonObject object, String field, double fallback) {
        JsonElement value = object == null ? null : object.get(field);
        return value == null || value.isJsonNull() ? fallback : value.getAsDouble();
    }

    private static boolean bool(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }
}
