// Stand-in for the live-location-sharing server's functions (ShareLocation, UnshareLocation, RequestSharedLocation, assets), which can't be had; BackendServer's unified.php calls it.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shares and assets kept in memory, per logged-in user (the request's userToken). A share is
 * found by its alias (the sharer's handle, used to update and unshare) or by its pintag (the key
 * others follow, as in https://cn.gt/!&lt;pintag&gt;); after UnshareLocation or its time running out,
 * RequestSharedLocation has no result (the function's entry in the response is null). An asset
 * has a name, attributes and users it is shared with; its location is that of the live share
 * under the same alias. Bad parameters throw IllegalArgumentException (the batch fails with 400).
 */
final class SharingFunctions {

    private static final Set<String> NAMES = Set.of("ShareLocation", "UnshareLocation", "RequestSharedLocation",
        "CreateAsset", "DeleteAsset", "AddAttributeToAsset", "RemoveAttributeFromAsset", "ShareAsset", "UnshareAsset",
        "FindAsset", "GetAssetsOfAccount");
    private static final int DEFAULT_VALID_MINUTES = 60;
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private static final class Share {
        final String alias;
        final String user;
        String pintag;
        double lat;
        double lon;
        Integer buildingId;
        Integer floor;
        int validForMinutes;
        long expiresAt;

        Share(final String alias, final String user) {
            this.alias = alias;
            this.user = user;
        }
    }

    private static final class Asset {
        final String alias;
        final String user;
        final String name;
        final Map<String, String> attributes = new LinkedHashMap<>();
        final Set<String> sharedWith = new LinkedHashSet<>();

        Asset(final String alias, final String user, final String name) {
            this.alias = alias;
            this.user = user;
            this.name = name;
        }
    }

    private final DataSet data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final Map<String, Asset> assets = new LinkedHashMap<>();

    SharingFunctions(final DataSet data) {
        this.data = data;
    }

    static boolean handles(final String name) {
        return NAMES.contains(name);
    }

    /** The result of one call of function name by the logged-in user. */
    synchronized JsonElement call(final String name, final JsonObject p, final String user) {
        switch (name) {
            case "ShareLocation": return shareLocation(p, user);
            case "UnshareLocation": return unshareLocation(p, user);
            case "RequestSharedLocation": return requestSharedLocation(p);
            case "CreateAsset": return createAsset(p, user);
            case "DeleteAsset": return deleteAsset(p, user);
            case "AddAttributeToAsset": return addAttribute(p, user);
            case "RemoveAttributeFromAsset": return removeAttribute(p, user);
            case "ShareAsset": return shareAsset(p, user);
            case "UnshareAsset": return unshareAsset(p, user);
            case "FindAsset": return findAsset(p, user);
            case "GetAssetsOfAccount": return assetsOfAccount(user);
            default: throw new IllegalArgumentException("Unknown function '" + name + "'");
        }
    }

    // ---------------------------------------------------------------- parameters

    private static JsonElement given(final JsonObject p, final String key) {
        final JsonElement v = p.get(key);
        return v == null || v.isJsonNull() ? null : v;
    }

    private static String text(final JsonObject p, final String key, final String function) {
        final JsonElement v = given(p, key);
        if (v == null || !v.isJsonPrimitive()) {
            throw new IllegalArgumentException("Missing parameter '" + key + "' of " + function);
        }
        return v.getAsString();
    }

    private static double number(final JsonObject p, final String key, final String function) {
        try {
            return Double.parseDouble(text(p, key, function));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Parameter '" + key + "' of " + function + " is not a number");
        }
    }

    private static Integer optionalInteger(final JsonObject p, final String key, final String function) {
        return given(p, key) == null ? null : (int) number(p, key, function);
    }

    private String randomText(final int length) {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return s.toString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- location shares

    /** Live shares only; ended ones are dropped. */
    private Share live(final String aliasOrPintag) {
        shares.values().removeIf(s -> s.expiresAt <= now());
        final Share byAlias = shares.get(aliasOrPintag);
        if (byAlias != null) {
            return byAlias;
        }
        for (final Share s : shares.values()) {
            if (s.pintag.equals(aliasOrPintag)) {
                return s;
            }
        }
        return null;
    }

    private JsonElement shareLocation(final JsonObject p, final String user) {
        final String f = "ShareLocation";
        final String alias = given(p, "alias") == null ? null : text(p, "alias", f);
        Share share = alias == null ? null : live(alias);
        if (share != null && !share.user.equals(user)) {
            throw new IllegalArgumentException("The share '" + alias + "' belongs to another account");
        }
        final boolean forceRecreate = given(p, "forceRecreate") != null && p.get("forceRecreate").getAsBoolean();
        if (share == null) {
            String newAlias = alias;
            while (newAlias == null || shares.containsKey(newAlias)) {
                newAlias = randomText(16);
            }
            share = new Share(newAlias, user);
            share.validForMinutes = DEFAULT_VALID_MINUTES;
            shares.put(newAlias, share);
        }
        if (share.pintag == null || forceRecreate) {
            share.pintag = randomText(12);
        }
        share.lat = number(p, "lat", f);
        share.lon = number(p, "lon", f);
        final Integer building = optionalInteger(p, "building_id", f);
        if (building != null) {
            if (!data.guides.containsKey(building)) {
                throw new IllegalArgumentException("No guide " + building);
            }
            share.buildingId = building;
        }
        final Integer floor = optionalInteger(p, "floor", f);
        if (floor != null) {
            share.floor = floor;
        }
        final Integer minutes = optionalInteger(p, "validForMinutes", f);
        if (minutes != null) {
            share.validForMinutes = minutes;
        }
        share.expiresAt = now() + share.validForMinutes * 60_000L;
        final JsonObject result = new JsonObject();
        result.addProperty("pintag", share.pintag);
        result.addProperty("alias", share.alias);
        return result;
    }

    private JsonElement unshareLocation(final JsonObject p, final String user) {
        final Share share = live(text(p, "alias", "UnshareLocation"));
        if (share == null || !share.user.equals(user)) {
            return new JsonPrimitive(false);
        }
        shares.remove(share.alias);
        return new JsonPrimitive(true);
    }

    private JsonObject location(final Share share) {
        final JsonObject location = new JsonObject();
        location.addProperty("lat", share.lat);
        location.addProperty("lon", share.lon);
        location.addProperty("building_id", share.buildingId);
        location.addProperty("root_tag", share.buildingId == null ? null : data.guides.get(share.buildingId).rootTag());
        location.addProperty("floor", share.floor);
        return location;
    }

    private static int remainingMinutes(final Share share) {
        return (int) Math.max(0, (share.expiresAt - now() + 59_999) / 60_000);
    }

    private JsonElement requestSharedLocation(final JsonObject p) {
        final Share share = live(text(p, "alias", "RequestSharedLocation"));
        if (share == null) {
            return JsonNull.INSTANCE;
        }
        final JsonObject account = new JsonObject();
        account.addProperty("id", accountId(share.user));
        account.addProperty("username", share.user);
        account.add("profilePictureUri", JsonNull.INSTANCE);
        final JsonObject result = new JsonObject();
        result.add("account", account);
        result.add("location", location(share));
        result.addProperty("remainingMinutes", remainingMinutes(share));
        return result;
    }

    /** 1 + the user's index in the data set's accounts, 0 for none. */
    private int accountId(final String user) {
        final JsonArray users = data.accounts.getAsJsonArray("users");
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getAsJsonObject().get("username").getAsString().equals(user)) {
                return i + 1;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- assets

    private Asset owned(final JsonObject p, final String user, final String function) {
        final Asset asset = assets.get(text(p, "assetAlias", function));
        return asset != null && asset.user.equals(user) ? asset : null;
    }

    private JsonElement createAsset(final JsonObject p, final String user) {
        String alias = text(p, "assetAlias", "CreateAsset");
        final String name = text(p, "assetName", "CreateAsset");
        if (assets.containsKey(alias)) {
            throw new IllegalArgumentException("The asset '" + alias + "' exists already");
        }
        while (alias.isBlank() || assets.containsKey(alias)) {
            alias = randomText(16);
        }
        assets.put(alias, new Asset(alias, user, name));
        return new JsonPrimitive(alias);
    }

    private JsonElement deleteAsset(final JsonObject p, final String user) {
        final Asset asset = owned(p, user, "DeleteAsset");
        return new JsonPrimitive(asset != null && assets.remove(asset.alias) != null);
    }

    private JsonElement addAttribute(final JsonObject p, final String user) {
        final Asset asset = owned(p, user, "AddAttributeToAsset");
        if (asset == null) {
            return new JsonPrimitive(false);
        }
        asset.attributes.put(text(p, "attributeName", "AddAttributeToAsset"), text(p, "attributeValue", "AddAttributeToAsset"));
        return new JsonPrimitive(true);
    }

    private JsonElement removeAttribute(final JsonObject p, final String user) {
        final Asset asset = owned(p, user, "RemoveAttributeFromAsset");
        final String attribute = text(p, "attributeName", "RemoveAttributeFromAsset");
        return new JsonPrimitive(asset != null && asset.attributes.remove(attribute) != null);
    }

    private JsonElement shareAsset(final JsonObject p, final String user) {
        final Asset asset = owned(p, user, "ShareAsset");
        final String with = text(p, "username", "ShareAsset");
        return new JsonPrimitive(asset != null && accountId(with) != 0 && asset.sharedWith.add(with));
    }

    private JsonElement unshareAsset(final JsonObject p, final String user) {
        final Asset asset = owned(p, user, "UnshareAsset");
        final String with = text(p, "username", "UnshareAsset");
        return new JsonPrimitive(asset != null && asset.sharedWith.remove(with));
    }

    /** The owner's live share under the asset's alias, if any. */
    private Share located(final Asset asset) {
        final Share share = shares.get(asset.alias);
        return share != null && share.user.equals(asset.user) && share.expiresAt > now() ? share : null;
    }

    private JsonObject asset(final Asset asset) {
        final JsonObject json = new JsonObject();
        json.addProperty("assetAlias", asset.alias);
        json.addProperty("assetName", asset.name);
        if (asset.attributes.isEmpty()) {
            json.add("attributes", JsonNull.INSTANCE);
        } else {
            final JsonObject attributes = new JsonObject();
            asset.attributes.forEach(attributes::addProperty);
            json.add("attributes", attributes);
        }
        final Share share = located(asset);
        json.add("location", share == null ? JsonNull.INSTANCE : location(share));
        json.addProperty("remainingMinutes", share == null ? 0 : remainingMinutes(share));
        json.add("room", JsonNull.INSTANCE);
        return json;
    }

    /** Assets the user owns or that are shared with them, whose alias or name holds searchKey, located within radius metres. */
    private JsonElement findAsset(final JsonObject p, final String user) {
        final String f = "FindAsset";
        final String key = text(p, "searchKey", f).toLowerCase(Locale.ROOT);
        final double lat = number(p, "lat", f);
        final double lon = number(p, "lon", f);
        final double radius = number(p, "radius", f);
        final JsonArray found = new JsonArray();
        for (final Asset asset : assets.values()) {
            if (!asset.user.equals(user) && !asset.sharedWith.contains(user)) {
                continue;
            }
            if (!asset.alias.toLowerCase(Locale.ROOT).contains(key) && !asset.name.toLowerCase(Locale.ROOT).contains(key)) {
                continue;
            }
            final Share share = located(asset);
            if (share != null && DataSet.distance(lat, lon, share.lat, share.lon) <= radius) {
                found.add(asset(asset));
            }
        }
        return found;
    }

    private JsonElement assetsOfAccount(final String user) {
        final List<Asset> own = new ArrayList<>();
        assets.values().stream().filter(a -> a.user.equals(user)).forEach(own::add);
        final JsonArray result = new JsonArray();
        own.forEach(a -> result.add(asset(a)));
        return result;
    }
}
