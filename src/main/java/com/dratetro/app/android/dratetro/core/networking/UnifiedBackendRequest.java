/*
 * Builds one JSON request that batches several named backend functions, sends it through Retrofit,
 * and reads back a reply that holds results for each of them. Builder collects BackendFunction
 * objects, each pairing a Function constant (its wire name) with a parameter object. When no token
 * is set, Builder puts a login first, then wraps the list together with the API key, token and
 * locale into an UnifiedBackendRequest. The serializer in getGson flattens that request into a
 * comma-joined functions property plus one parameter object per list index. Replies arrive as
 * StrictResponse, whose results are grouped by wire name. The one piece of shared state is the
 * builder's function list: call and execute pass it along without copying, after applyDefaultLogin
 * may have changed it.
 */
package com.dratetro.app.android.dratetro.core.networking;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.dratetro.app.android.dratetro.base.data.Backend;
import com.dratetro.app.android.dratetro.base.data.BackendFunctionParameters;
import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult;
import com.dratetro.app.android.dratetro.base.data.Campaign2;
import com.dratetro.app.android.dratetro.base.data.CampaignDetails;
import com.dratetro.app.android.dratetro.base.simplification.Instants;
import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.cache.CacheUtils;
import com.dratetro.app.android.dratetro.core.interfaces.ISettingsProvider;
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder.Function;
import com.dratetro.base.data.Campaign;
import com.dratetro.base.data.SearchResult;
import com.dratetro.cps.helper.LatLong;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;
import org.threeten.bp.Instant;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.Builder.Function.*;

@Keep
public class UnifiedBackendRequest {

    /**
     * These are static, yet they are written into every request. getGson excludes only transient
     * fields, which overrides Gson's default of also skipping static ones, so strict, lenient and
     * v (14) go out with each request.
     */
    private static final boolean strict = true;
    private static final boolean lenient = true;
    @SerializedName("v")
    private static final int version = 14;

    /**
     * This is the builder's own list, passed in without a copy by call and execute. getGson's
     * request serializer writes its entries as the joined functions property and as index-keyed
     * parameter objects, not as a JSON array.
     */
    @NonNull
    private final FunctionsWrapper functions;
    /**
     * A null value is left out of the JSON, because getGson never turns on null serialization. A
     * builder without a token therefore sends no userToken key at all.
     */
    @Nullable
    private final String apiKey;
    @Nullable private final String userToken;
    @Nullable
    private final String i18n;

    @VisibleForTesting
    UnifiedBackendRequest(
            @Nullable final String apiKey, @Nullable final String userToken, @Nullable final Locale i18n, @NonNull final FunctionsWrapper functions
    ) {

        this.apiKey = apiKey;
        this.userToken = userToken;
        this.functions = functions;
        // A null locale falls back to Locale.GERMANY, which gives "de_DE". Locale("en", "US")
        // gives "en_US". A locale without a country, such as Locale("en"), gives "en_" because
        // getCountry returns an empty string.
        Locale locale = i18n != null
                      ? i18n
                      : Locale.GERMANY;
        this.i18n = String.format("%s_%s", locale.getLanguage(), locale.getCountry());

    }

    /**
     * Writes a Boolean as the number 1 or 0 instead of true or false. getGson registers a separate
     * lambda with the same mapping for Backend.NumBoolean.
     */
    public static class JsonBooleanNumericSerializer implements JsonSerializer<Boolean> {

        @Override
        public JsonElement serialize(
                final Boolean src, final Type typeOfSrc, final JsonSerializationContext context
        ) {

            return new JsonPrimitive(src
                                             ? 1
                                             : 0);
        }
    }

    /**
     * Top-level reply holding the success flag, status code, message, authentication method and
     * the function results grouped by wire name. getGson registers JsonResponseDeserializer for
     * this type.
     */
    public static class StrictResponse {

        private final boolean success;
        public final int code;
        /**
         * Gson fills this field from either a message key or an error key in the reply.
         */
        @SerializedName(value = "message", alternate = "error")
        public final String message;
        public final String authenticationMethod;
        /**
         * This is a list multimap keyed by Function.getName(). One name can therefore carry
         * several results, kept in the order they were put.
         */
        private final ArrayListMultimap<String, BackendFunctionResult> results;

        StrictResponse(
                final boolean success, final int code, final String message, final String authenticationMethod, final ArrayListMultimap<String, BackendFunctionResult> response
        ) {

            this.success = success;
            this.code = code;
            this.message = message;
            this.authenticationMethod = authenticationMethod;
            this.results = response;
        }

        /**
         * Looks up results by wire name, so get(LOGIN) reads the "Login" entry, while UNKNOWN has
         * a null name and reads the null key. Guava's ArrayListMultimap returns an empty list, not
         * null, when nothing is stored under a key.
         */
        public List<? extends BackendFunctionResult> get(@NonNull final Builder.Function function) {

            return get(function.getName());
        }

        public ArrayListMultimap<String, BackendFunctionResult> getResponse () {

            return this.results;
        }

        public boolean isSuccessful() {

            return this.success;
        }

        /**
         * Stores the result under the function's wire name. A list multimap put always adds the
         * entry and returns true, even for a repeated key and value.
         */
        @CanIgnoreReturnValue
        public boolean put(
                @NonNull final Builder.Function key, @NullableDecl final BackendFunctionResult value
        ) {

            return put(key.getName(), value);
        }

        public List<? extends BackendFunctionResult> get(@NullableDecl final String key) {

            return results.get(key);
        }

        @CanIgnoreReturnValue
        public boolean put(@NullableDecl final String key, @NullableDecl final BackendFunctionResult value) {

            return this.results.put(key, value);
        }
    }

    /**
     * Keeps a function's result as an unparsed JSON tree. The enum assigns it to AUTHENTICATE,
     * PIN_TAG_REQUEST, the image loads, the statistics functions and UNKNOWN.
     */
    @Keep
    public static class GenericBackendFunctionResult implements BackendFunctionResult {

        private final JsonElement result;

        GenericBackendFunctionResult(final JsonElement resultJson) {

            this.result = resultJson;
        }

        public JsonElement getResult() {

            return result;
        }
    }

    /**
     * Pairs a Function constant, which supplies the wire name, with the parameter object that the
     * request serializer writes under the function's index. The constructor is private, so only
     * classes nested in UnifiedBackendRequest can extend this class.
     */
    @Keep
    public static abstract class BackendFunction<P extends BackendFunctionParameters> {
        @VisibleForTesting
        protected final Builder.Function function;
        private final P parameters;
        private BackendFunction(final Builder.Function function, final P parameters) {

            this.function = function;
            this.parameters = parameters;
        }
    }

    @Keep
    static class FunctionsWrapper extends ArrayList<BackendFunction<? extends BackendFunctionParameters>> {

        /**
         * Overloads ArrayList.contains(Object). A Function argument selects this method, which
         * compares each entry's enum constant by identity instead of comparing list elements with
         * equals.
         */
        public boolean contains(@Nullable final Builder.Function function) {

            return Iterables.tryFind(this, f -> f.function == function).isPresent();
        }
    }

    /**
     * Collects functions, an optional token and an optional locale, then sends them as one
     * UnifiedBackendRequest. Sending does not clear the builder: its list, including a login added
     * by applyDefaultLogin, goes out again on the next call unless reset runs first.
     */
    public static final class Builder {

        private static final Executor CALLBACK_EXECUTOR = Executors.newCachedThreadPool();

        private final FunctionsWrapper functions = new FunctionsWrapper();
        private Locale locale;
        private String token;

        @VisibleForTesting
        public static Gson getGson() {

            // Each call builds a fresh Gson, and createRetrofit calls this method once for every
            // Retrofit it creates.
            final GsonBuilder builder = new GsonBuilder();
            // Replaces Gson's default exclusion of transient and static fields. Static constants
            // such as version, structure, gzip and mode are therefore serialized, while transient
            // fields stay out.
            builder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
            // The predicate matches FunctionsWrapper, the type of the request's functions field.
            // The UnifiedBackendRequest serializer registered below writes the content of that
            // field itself.
            builder.addSerializationExclusionStrategy(new LambdaSerializationExclusionStrategy(c -> c == FunctionsWrapper.class, null));
            // Applies the same strategy type to reading, with a predicate that matches Multimap.
            builder.addDeserializationExclusionStrategy(new LambdaSerializationExclusionStrategy(c -> c == Multimap.class, null));
            builder.registerTypeAdapter(Backend.NumBoolean.class, (JsonSerializer<Backend.NumBoolean>) (numBoolean, type, context) -> new JsonPrimitive(numBoolean.getValue()
                                                                                                                                                          ? 1
                                                                                                                                                          : 0));
            // Hand-written serializers for the Login, CampaignDetails and Search parameter types
            // set the JSON keys directly, so @SerializedName on their fields has no effect on
            // output. For SearchFunction this writes buildingId rather than building_id.
            builder.registerTypeAdapter(LoginFunction.Parameter.class, (JsonSerializer<LoginFunction.Parameter>) (parameter, type, context) -> {

                final JsonObject requestJson = new JsonObject();
                requestJson.addProperty("username", parameter.username);
                requestJson.addProperty("password", parameter.password);

                return requestJson;
            });

            builder.registerTypeAdapter(CampaignDetailsFunction.Parameter.class, (JsonSerializer<CampaignDetailsFunction.Parameter>) (parameter, type, context) -> {

                final JsonObject requestJson = new JsonObject();
                requestJson.addProperty("building_id", parameter.guideID);
                requestJson.addProperty("campaign_id", parameter.campaignID);

                return requestJson;
            });

            builder.registerTypeAdapter(SearchFunction.Parameter.class, (JsonSerializer<SearchFunction.Parameter>) (parameter, type, context) -> {

                final JsonObject requestJson = new JsonObject();
                requestJson.addProperty("value", parameter.value);
                requestJson.addProperty("buildingId", parameter.guideID);

                return requestJson;
            });

            // Snapshot taken before the request serializer is registered. That serializer and
            // several deserializers below use it, so gson.toJsonTree on a request goes through
            // reflection instead of calling the request serializer again. The snapshot holds none
            // of the adapters registered after this line.
            final Gson gson = builder.create();
            builder.registerTypeAdapter(UnifiedBackendRequest.class, (JsonSerializer<UnifiedBackendRequest>) (unifiedBackendRequest, type, context) -> {

                // Reflection writes apiKey, userToken, i18n and the static fields; null values are
                // left out. The lines below add the function names and parameters.
                final JsonObject requestJson = gson.toJsonTree(unifiedBackendRequest)
                                                         .getAsJsonObject();
                // Joins the enum's private name field, not Enum.name(). A list whose entries are
                // LOGIN and TAG_INFO therefore becomes "Login,GetTag".
                requestJson.addProperty("functions", Joiner
                        .on(",")
                        .join(Lists.transform(unifiedBackendRequest.functions, function -> function.function.name)));

                // Writes each parameter object under its list position as a string key. Example:
                // [LoginFunction, TagInfoFunction("x")] adds "0" with username and password, and
                // "1": {"tagcode": "x"}. Because applyDefaultLogin and add can insert at position
                // 0, an insertion there moves every later function's key up by one.
                final ListIterator<BackendFunction<? extends BackendFunctionParameters>> functionIterator = unifiedBackendRequest.functions.listIterator();
                while (functionIterator.hasNext()) {

                    final int index = functionIterator.nextIndex();
                    final BackendFunction<? extends BackendFunctionParameters> function = functionIterator.next();
                    requestJson.add(String.valueOf(index), gson.toJsonTree(function.parameters));
                }
                return requestJson;
            });
            builder.registerTypeAdapter(boolean.class, new JsonBooleanDeserializer());
            builder.registerTypeAdapter(Boolean.class, new JsonBooleanDeserializer());
            // Wraps the reply element as a whole. Without this adapter, Gson's reflection would
            // read the element as an object carrying a result key.
            builder.registerTypeAdapter(GenericBackendFunctionResult.class, (JsonDeserializer<GenericBackendFunctionResult>) (jsonElement, type, context) -> new GenericBackendFunctionResult(jsonElement));
            builder.registerTypeAdapter(Campaign2.class, (JsonDeserializer<Campaign2>) (jsonElement, type, context) -> Campaign2.Companion.fromJson(jsonElement));
            builder.registerTypeAdapter(CampaignDetails.class, (JsonDeserializer<CampaignDetails>) (jsonElement, type, context) -> CampaignDetails.Companion.fromJson(jsonElement));
            // Instants are read from the element's string form through Instants.parse.
            builder.registerTypeAdapter(Instant.class, (JsonDeserializer<Instant>) (jsonElement, type, context) -> Instants.parse(jsonElement.getAsString()));
            // Campaign and SearchResult are not mapped by Gson. Their own decode functions parse
            // the JSON text that toString produces from the element.
            builder.registerTypeAdapter(Campaign.class, (JsonDeserializer<Campaign>) (jsonElement, type, context) -> Campaign.Companion.decode(jsonElement.toString()));
            builder.registerTypeAdapter(SearchFunction.Result.class, (JsonDeserializer<SearchFunction.Result>) (jsonElement, type, context) -> new SearchFunction.Result(SearchResult.Companion.decode(jsonElement.toString())));
            // Parses the element as a list of GuideAbstract with the snapshot Gson, so adapters
            // registered after the snapshot do not apply to the items. The items are then copied
            // into a new Result.
            builder.registerTypeAdapter(GuidesListFunction.Result.class, (JsonDeserializer<List<Backend.GuideAbstract>>) (json, type, context) -> {

                final GuidesListFunction.Result res = new GuidesListFunction.Result();
                List<Backend.GuideAbstract> parsed = gson.fromJson(json, new TypeToken<List<Backend.GuideAbstract>>() {}.getType());
                res.addAll(parsed);
                return res;
            });
            builder.registerTypeAdapter(GuideSearchFunction.Result.class, (JsonDeserializer<List<Backend.GuideAbstract>>) (json, type, context) -> {

                final GuideSearchFunction.Result res = new GuideSearchFunction.Result();
                List<Backend.GuideAbstract> parsed = gson.fromJson(json, new TypeToken<List<Backend.GuideAbstract>>() {}.getType());
                res.addAll(parsed);
                return res;
            });
            // Same list pattern as above, for map file entries.
            builder.registerTypeAdapter(GuideMapFileFunction.Result.class, (JsonDeserializer<List<Backend.MapFile>>) (json, type, context) -> {

                final GuideMapFileFunction.Result res = new GuideMapFileFunction.Result();
                List<Backend.MapFile> parsed = gson.fromJson(json, new TypeToken<List<Backend.MapFile>>() {}.getType());
                res.addAll(parsed);
                return res;
            });
            // Same list pattern as above, for module entries.
            builder.registerTypeAdapter(GuideModulesFunction.Result.class, (JsonDeserializer<List<Backend.Module>>) (json, type, context) -> {

                final GuideModulesFunction.Result res = new GuideModulesFunction.Result();
                List<Backend.Module> parsed = gson.fromJson(json, new TypeToken<List<Backend.Module>>() {}.getType());
                res.addAll(parsed);
                return res;
            });
            // Unlike the other list readers, this one decodes each item through Campaign's own
            // decoder. A non-array element gives an empty result, and array items that are JSON
            // null or not objects are skipped, so [{...}, 5, null] yields one campaign.
            builder.registerTypeAdapter(CampaignsFunction.Result.class, (JsonDeserializer<List<Campaign>>) (json, type, context) -> {

                final CampaignsFunction.Result res = new CampaignsFunction.Result();
                if (json.isJsonArray()) {

                    for (JsonElement el : json.getAsJsonArray()) {

                        if (el != null && el.isJsonObject()) {

                            final JsonObject elObject = el.getAsJsonObject();
                            Campaign c = Campaign.Companion.decode(elObject.toString());
                            res.add(c);
                        }
                    }
                }
                return res;
            });
            // Reads a plain list of strings. The enum maps PIN_TAG_REQUEST to
            // GenericBackendFunctionResult, so this adapter applies only where
            // RequestPintagFunction.Result itself is the requested type.
            builder.registerTypeAdapter(RequestPintagFunction.Result.class, (JsonDeserializer<List<String>>) (json, type, context) -> {

                final RequestPintagFunction.Result res = new RequestPintagFunction.Result();
                List<String> parsed = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
                res.addAll(parsed);
                return res;
            });

            // The response deserializer receives a Gson built from every adapter registered so
            // far, but not from itself. The Gson returned below adds the StrictResponse adapter on
            // top.
            builder.registerTypeAdapter(StrictResponse.class, new JsonResponseDeserializer(builder.create()));

            return builder.create();
        }

        @VisibleForTesting
        static API createApi(final Context context) {

            return createRetrofit(context).create(API.class);
        }

        @VisibleForTesting
        static Retrofit createRetrofit(final Context context) {

            final Retrofit.Builder builder = new Retrofit.Builder();
            // The base URL is read from the settings provider each time, so a changed setting
            // applies to the next Retrofit built.
            builder.baseUrl(DratetroManager.getInstance().getSettingsProvider().getConfigApiUri());
            // Retrofit delivers callbacks on this pool rather than the Android main thread, so UI
            // work in a callback must be posted. All createRetrofit calls share one pool, whose
            // idle threads end after a minute.
            builder.callbackExecutor(CALLBACK_EXECUTOR);
            builder.addConverterFactory(GsonConverterFactory.create(getGson()));
            // If CacheUtils throws one of these security exceptions, the error is dropped and no
            // client is set. Retrofit then builds and uses a default OkHttpClient of its own.
            try {

                builder.client(CacheUtils.getHttpClient(context));
            }
            catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException ignored) {

            }
            return builder.build();
        }

        /**
         * Prepends a LoginFunction with the configured API user and password, but only when the
         * token is null or empty and no LOGIN is queued yet. The contains check keeps repeated
         * call or execute on one builder from adding a second login.
         */
        private void applyDefaultLogin(final ISettingsProvider bootstrap) {

            if (TextUtils.isEmpty(token) && !functions.contains(LOGIN)) {

                functions.add(0, new LoginFunction(bootstrap.getConfigApiUser(), bootstrap.getConfigApiPassword()));
            }
        }

        /**
         * An AuthenticateFunction goes directly after the first LoginFunction, or to the front if
         * there is none; every other function is appended. Example: [Login, GetTag] plus
         * Authenticate gives [Login, Authenticate, GetTag]. [GetTag] gives [Authenticate, GetTag],
         * and a default login added later at position 0 still leaves Authenticate right behind it.
         */
        public Builder add(final BackendFunction<? extends BackendFunctionParameters> function) {

            if (function instanceof AuthenticateFunction) {

                final Optional<BackendFunction<? extends BackendFunctionParameters>> optional = Iterables.tryFind(functions, f -> f instanceof LoginFunction);
                final int index = optional.isPresent()
                                  ? functions.indexOf(optional.get()) + 1
                                  : 0;
                functions.add(index, function);
            }
            else {

                functions.add(function);
            }
            return this;
        }

        /**
         * Appends in the given order without add's placement rule, so an AuthenticateFunction
         * passed here is not moved behind the login.
         */
        public Builder addAll(@NonNull final Collection<? extends BackendFunction<? extends BackendFunctionParameters>> functions) {

            this.functions.addAll(functions);
            return this;
        }

        /**
         * Sends asynchronously through enqueue, with the callback run on CALLBACK_EXECUTOR. With
         * no functions queued, nothing is sent and the callback is never invoked. A locale set on
         * the builder wins; otherwise DratetroManager.getLocale(context) supplies one.
         */
        public void call(@NonNull final Context context, @NonNull final Callback<StrictResponse> callback) {

            if (!functions.isEmpty()) {

                final ISettingsProvider bootstrap = DratetroManager.getInstance().getSettingsProvider();
                applyDefaultLogin(bootstrap);
                createApi(context).call(new UnifiedBackendRequest(bootstrap.getConfigApiKey(), token, locale == null
                                                                                                   ? DratetroManager.getLocale(context)
                                                                                                   : locale, functions)).enqueue(callback);
            }
        }

        /**
         * Blocking counterpart of call, returning Retrofit's Response. It returns null when no
         * function is queued, and network failures surface as IOException.
         */
        public Response<StrictResponse> execute(@NonNull final Context context) throws IOException {

            Response<StrictResponse> result = null;
            if (!functions.isEmpty()) {

                final ISettingsProvider bootstrap = DratetroManager.getInstance().getSettingsProvider();
                applyDefaultLogin(bootstrap);
                result = createApi(context).call(new UnifiedBackendRequest(bootstrap.getConfigApiKey(), token, locale == null
                                                                                                             ? DratetroManager.getLocale(context)
                                                                                                             : locale, functions)).execute();
            }
            return result;
        }

        /**
         * Passing null is the same as never setting a locale: call and execute then ask
         * DratetroManager for one.
         */
        public Builder i18n(final Locale lang) {

            this.locale = lang;
            return this;
        }

        /**
         * Removes the first queued function whose class is the new function's class or a subclass
         * of it, then adds the new one through add. The replacement therefore lands at the end, or
         * behind the login for AuthenticateFunction, not in the old slot. Example: [Login,
         * GetTag(a), Search] with TagInfoFunction(b) becomes [Login, Search, GetTag(b)]. Only that
         * one match is removed; any further duplicates stay.
         */
        public Builder insertOrReplace(@NonNull final BackendFunction<? extends BackendFunctionParameters> function) {

            final Optional<BackendFunction<? extends BackendFunctionParameters>> match = Iterables.tryFind(
                    functions,
                    f -> function
                            .getClass()
                            .isAssignableFrom(f.getClass())
            );
            if (match.isPresent()) {

                functions.remove(match.get());
            }
            return add(function);
        }

        /**
         * Clears only the queued functions; the token and locale keep their values.
         */
        @VisibleForTesting
        protected Builder reset() {

            this.functions.clear();
            return this;
        }

        /**
         * A non-empty token is sent as userToken and stops applyDefaultLogin from adding a login.
         */
        public Builder token(final String token) {

            this.token = token;
            return this;
        }

        /**
         * Lists the backend functions. Each constant pairs the wire name sent in the functions
         * property with the result class expected for that function.
         */
        public enum Function {

            /**
             * Returned by get for any name that matches no other constant; its own name is null.
             */
            UNKNOWN(null, GenericBackendFunctionResult.class),

            LOGIN("Login", LoginFunction.Result.class),

            AUTHENTICATE("Authenticate", GenericBackendFunctionResult.class),
            TAG_INFO("GetTag", TagInfoFunction.Result.class),
            PIN_TAG_REQUEST("LoadPintagWithPosition", GenericBackendFunctionResult.class),
            PIN_TAG_RESOLVE("LoadPintag", Backend.PintagResolved.class),

            GUIDES_LIST("DownloadListOfBuildings", GuidesListFunction.Result.class),
            GUIDE_INFO("GetBuildingInfo", GuideInfoFunction.Result.class),
            GUIDE_CONTENT("GetBuildingViaId", GuideContentFunction.Result.class),
            GUIDE_MAP_FILE("GetMapfilesOfBuilding", GuideMapFileFunction.Result.class),
            GUIDE_MAP_STYLE("GetAvailableMapstyle", GuideMapStyleFunction.Result.class),

            GUIDE_MODULES("GetModulesOfBuilding", GuideModulesFunction.Result.class),
            GUIDE_BY_BEACON("GetBuildingByBLEBeacon", GuideByBeaconFunction.Result.class),

            GUIDE_SEARCH("SearchListOfBuildings", GuideSearchFunction.Result.class),
            LOAD_ROOM("LoadRoom", LoadRoomFunction.Result.class),

            GUIDE_IMAGE("LoadBuildingImage", GenericBackendFunctionResult.class),
            CATEGORY_IMAGE("LoadCategoryImage", GenericBackendFunctionResult.class),
            MULTI_DESTINATION_ROUTE_IMAGE("LoadMultiDestRouteImage", GenericBackendFunctionResult.class),
            CUSTOMER_IMAGE("GetCustomerImage", CustomerImageFunction.Result.class),

            CAMPAIGNS("LoadCampaignDefinitions", CampaignsFunction.Result.class),
            CAMPAIGN_DETAILS("LoadCampaign", CampaignDetails.class),

            WEATHER_FOR_GUIDE("GetCurrentWeatherForBuilding", Backend.Weather.class),
            WEATHER_AT_LOCATION("GetCurrentWeather", Backend.Weather.class),

            SEARCH("Search", SearchFunction.Result.class),

            STATISTICS_USAGE("AddAppStatistic", GenericBackendFunctionResult.class),
            STATISTICS_LOCATION("AddStatsFragment", GenericBackendFunctionResult.class);

            private final Class<? extends BackendFunctionResult> resultClass;
            private final String name;

            Function(
                    final String name, final Class<? extends BackendFunctionResult> resultClass
            ) {

                this.name = name;
                this.resultClass = resultClass;
            }

            @NonNull
            public static Function get(final String name) {

                // Searches all constants for an equal name, case-sensitively. get("GetTag") gives
                // TAG_INFO. get("gettag") gives UNKNOWN as the fallback, and get(null) gives
                // UNKNOWN because UNKNOWN's null name matches first.
                return Iterables.find(Arrays.asList(Function.values()), function -> Objects.equals(function.name, name), UNKNOWN);
            }

            public String getName() {

                return name;
            }

            public Class<? extends BackendFunctionResult> getResultType() {

                return resultClass;
            }
        }
    }

    /**
     * Carries a Backend.Authentication as its parameters. Builder.add places it right after the
     * login.
     */
    public static final class AuthenticateFunction extends BackendFunction<Backend.Authentication> {

        public AuthenticateFunction(final Backend.Authentication authentication) {

            super(AUTHENTICATE, authentication);
        }
    }

    /**
     * Asks for one campaign of a building. getGson's custom serializer writes its parameters as
     * building_id and campaign_id.
     */
    public static final class CampaignDetailsFunction extends BackendFunction<CampaignDetailsFunction.Parameter> {

        public CampaignDetailsFunction(final int guideID, final int campaignID) {

            super(CAMPAIGN_DETAILS, new Parameter(guideID, campaignID));
        }

        @Keep
        public static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final int    guideID;
            @SerializedName("campaign_id")
            private final int    campaignID;

            public Parameter(final int guideID, final int campaignID) {

                this.guideID = guideID;
                this.campaignID = campaignID;
            }
        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            /**
             * Gson fills this list from the proximity key of the reply.
             */
            @SerializedName("proximity")
            public List<Campaign> campaign;
        }
    }

    /**
     * Loads campaign definitions for a building, optionally limited by a start and an end instant,
     * or for a building id given as a reference string.
     */
    public static final class CampaignsFunction extends BackendFunction<CampaignsFunction.Parameter> {

        public CampaignsFunction(final int guideID) {

            super(CAMPAIGNS, new Parameter(guideID));
        }

        public CampaignsFunction(
                final Function function, final int index, final String key
        ) {

            // Builds a string of the form $name.index.key. Example: CampaignsFunction(TAG_INFO, 1,
            // "building_id") sends "$GetTag.1.building_id" as building_id. Locale.ENGLISH keeps
            // the index in ASCII digits whatever the default locale is.
            super(CAMPAIGNS, new Parameter(String.format(Locale.ENGLISH, "$%s.%d.%s", function.getName(), index, key)));
        }

        public CampaignsFunction(final int guideID, final Instant startDate, final Instant endDate) {

            super(CAMPAIGNS, new Parameter(guideID, startDate, endDate));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * Stored as a String so that it can hold either a numeric id or such a reference
             * string.
             */
            @SerializedName("building_id")
            private final String guideID;
            private final String startDate;
            private final String endDate;

            Parameter(final int guideID) {

                this(guideID, null, null);
            }

            Parameter(final String guideID) {

                this.guideID = guideID;
                this.startDate = null;
                this.endDate = null;
            }

            public Parameter(final int guideID, final Instant startDate, final Instant endDate) {

                this.guideID = String.valueOf(guideID);
                // A null instant stays null and, since Gson skips null fields, is left out of the
                // JSON. Any other instant is encoded to a string by Instants.Companion.encode.
                this.startDate = startDate != null
                                 ? Instants.Companion.encode(startDate)
                                 : null;
                this.endDate = endDate != null
                               ? Instants.Companion.encode(endDate)
                               : null;
            }
        }

        @Keep
        public static final class Result extends ArrayList<Campaign> implements BackendFunctionResult {}
    }

    /**
     * Asks for the image of a category within a building; the building id is sent as a string.
     */
    public static final class CategoryImageFunction extends BackendFunction<CategoryImageFunction.Parameter> {

        public CategoryImageFunction(final long guideID, final String category) {

            super(CATEGORY_IMAGE, new Parameter(guideID, category));
        }

        @SuppressWarnings("unused")
        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideID;
            private final String category;

            Parameter(final long guideID, final String category) {

                this.guideID = String.valueOf(guideID);
                this.category = category;
            }
        }
    }

    public static final class CustomerImageFunction extends BackendFunction<CustomerImageFunction.Parameter> {

        public CustomerImageFunction(
                @NonNull final String tag, boolean forceFallbackMark
        ) {

            // The size is fixed at 200, and forceFallbackMark is sent under the key
            // includeCategoryFallback.
            super(CUSTOMER_IMAGE, new Parameter(tag, 200, forceFallbackMark));
        }

        @SuppressWarnings("unused")
        @Keep
        static final class Parameter extends BackendFunctionParameters {

            private final String tag;
            private final int size;
            private final boolean includeCategoryFallback;

            private Parameter(final String tag, final int size, final boolean includeCategoryFallback) {

                this.tag = tag;
                this.size = size;
                this.includeCategoryFallback = includeCategoryFallback;
            }
        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            public String tag;
            public String image;
            public String mimeType;
        }
    }

    public static final class GuideByBeaconFunction extends BackendFunction<GuideByBeaconFunction.Parameter> {

        public GuideByBeaconFunction(
                final String uuid, final long major, final long minor, final LatLong position
        ) {

            super(GUIDE_BY_BEACON, new Parameter(uuid, major, minor, position));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            private final String uuid;
            private final long   major;
            private final long   minor;
            private final double lat;
            private final double lon;

            @SuppressWarnings("SameParameterValue")
            Parameter(
                    final String uuid, final long major, final long minor, final LatLong position
            ) {

                this.uuid = uuid;
                this.major = major;
                this.minor = minor;
                // A null position sends latitude and longitude as 0 instead of leaving them out.
                this.lat = position != null
                           ? position.latitude
                           : 0;
                this.lon = position != null
                           ? position.longitude
                           : 0;
            }
        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            /**
             * The reply's building_id, roottag and distance keys fill these three fields.
             */
            @SerializedName("building_id")
            public long guideID;
            @SerializedName("roottag")
            public String tagID;
            @SerializedName("distance")
            public double distance;
        }
    }

    public static final class GuideContentFunction extends BackendFunction<GuideContentFunction.Parameter> {

        public GuideContentFunction(
                final Function function, final int index, final String key
        ) {

            // Takes only a reference string, built the same way as in CampaignsFunction, as its
            // building_id.
            super(GUIDE_CONTENT, new Parameter(String.format(Locale.ENGLISH, "$%s.%d.%s", function.getName(), index, key)));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * These are static, but getGson excludes only transient fields, so every request sends
             * both constants, each set to true.
             */
            @SerializedName("structure")
            private static final boolean structure = true;
            @SerializedName("gzip")
            private static final boolean compressed = true;
            @SerializedName("building_id")
            private final String guideID;

            Parameter(final String guideID) {

                this.guideID = guideID;
            }
        }

        @Keep
        public static final class Result extends Backend.GuideContent implements BackendFunctionResult {

            /**
             * Passes the guide id, the packed flag and the data string to Backend.GuideContent.
             */
            public Result(final int guideID, final boolean packed, @NonNull final String data) {

                super(guideID, packed, data);
            }
        }
    }

    public static final class GuideInfoFunction extends BackendFunction<GuideInfoFunction.Parameter> {

        public GuideInfoFunction(
                final Function function, final int index, final String key
        ) {

            // Sends a $name.index.key reference string in place of a numeric building id.
            super(GUIDE_INFO, new Parameter(String.format(Locale.ENGLISH, "$%s.%d.%s", function.getName(), index, key)));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideID;

            Parameter(final long guideID) {

                this.guideID = String.valueOf(guideID);
            }

            Parameter(final String guideID) {

                this.guideID = guideID;
            }
        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            public long id;
            public String name;
            public String roottag;
            public Backend.LatLong position;
            public Backend.Address address;
        }
    }

    public static final class GuideMapFileFunction extends BackendFunction<GuideMapFileFunction.Parameter> {

        public GuideMapFileFunction(
                final Function function, final int index, final String key, final long expires
        ) {

            // Sends the reference string together with the expires value as a long.
            super(GUIDE_MAP_FILE, new Parameter(String.format(Locale.ENGLISH, "$%s.%d.%s", function.getName(), index, key), expires));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideID;
            private final long expires;

            Parameter(final String guideID, final long expires) {

                this.guideID = guideID;
                this.expires = expires;
            }
        }

        @Keep
        public static final class Result extends ArrayList<Backend.MapFile> implements BackendFunctionResult {}
    }

    public static final class GuideMapStyleFunction extends BackendFunction<GuideMapStyleFunction.Parameter> {

        public GuideMapStyleFunction(
                final Function function, final int index, final String key
        ) {

            // This constructor always sets vtmMapStyle to true.
            super(GUIDE_MAP_STYLE, new Parameter(String.format(Locale.ENGLISH, "$%s.%d.%s", function.getName(), index, key), true));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String  guideID;
            private final boolean vtmMapStyle;

            Parameter(final String guideID, final boolean vtmMapStyle) {

                this.guideID = guideID;
                this.vtmMapStyle = vtmMapStyle;
            }
        }

        @Keep
        public static final class Result extends Backend.MapStyle implements BackendFunctionResult {

            public Result(final int mapStyle, final Backend.MapStyle.Style mapCSS) {

                super(mapStyle, mapCSS);
            }
        }
    }

    public static final class GuideModulesFunction extends BackendFunction<GuideModulesFunction.Parameter> {

        public GuideModulesFunction(final int guideID) {

            // The int id is converted to a string for building_id.
            super(GUIDE_MODULES, new Parameter(String.valueOf(guideID)));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideID;

            private Parameter(final String guideID) {

                this.guideID = guideID;
            }
        }

        @Keep
        public static final class Result extends ArrayList<Backend.Module> implements BackendFunctionResult {}
    }

    public static final class GuideSearchFunction extends BackendFunction<GuideSearchFunction.Parameter> {

        public GuideSearchFunction(final String name) {

            // The search text is sent under the key value.
            super(GUIDE_SEARCH, new Parameter(name));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            private final String value;

            Parameter(final String name) {

                this.value = name;
            }
        }

        @Keep
        public static final class Result extends ArrayList<Backend.GuideAbstract> implements BackendFunctionResult {}
    }

    public static final class GuidesListFunction extends BackendFunction<GuidesListFunction.Parameter> {

        public GuidesListFunction(final int limitMin, final int limitMax, final Backend.LatLong position) {

            super(GUIDES_LIST, new Parameter(limitMin, limitMax, position));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * The radius is Double.MAX_VALUE on every request. lat and lon are boxed, so a null
             * position leaves both out of the JSON, whereas GuideByBeaconFunction sends 0 in that
             * case.
             */
            private final double radius = Double.MAX_VALUE;
            private final int rangeStart;
            private final int rangeEnd;
            private final Double lat;
            private final Double lon;

            Parameter(final int limitMin, final int limitMax) {

                this(limitMin, limitMax, null);
            }

            private Parameter(final int limitMin, final int limitMax, final Backend.LatLong location) {

                this.rangeStart = limitMin;
                this.rangeEnd = limitMax;
                this.lat = location != null
                           ? location.getLat()
                           : null;
                this.lon = location != null
                           ? location.getLon()
                           : null;
            }
        }

        @Keep
        public static final class Result extends ArrayList<Backend.GuideAbstract> implements BackendFunctionResult {}
    }

    public static final class GuideWeatherFunction extends BackendFunction<GuideWeatherFunction.Parameter> {

        /**
         * Accepts either a reference string or a numeric building id, and both end up as the
         * string field building_id.
         */
        public GuideWeatherFunction(final Function function, final int index, final String key) {

            super(WEATHER_FOR_GUIDE, new Parameter(String.format(Locale.ENGLISH, "$%s.%d.%s", function.getName(), index, key)));
        }

        public GuideWeatherFunction(final int guideID) {

            super(WEATHER_FOR_GUIDE, new Parameter(guideID));
        }

        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideID;

            Parameter(final int guideID) {

                this.guideID = String.valueOf(guideID);
            }

            Parameter(final String guideID) {

                this.guideID = guideID;
            }
        }

        /**
         * Holds raw JSON like its parent. Its constructor is package-private, so only code in this
         * package can create one.
         */
        @Keep
        public static final class RawResult extends GenericBackendFunctionResult {

            RawResult(final JsonElement resultJson) {

                super(resultJson);
            }
        }
    }

    public static final class LocationWeatherFunction extends BackendFunction<LocationWeatherFunction.Parameter> {

        public LocationWeatherFunction(final double latitude, final double longitude) {

            // Sends the coordinates under the keys latitude and longitude.
            super(WEATHER_AT_LOCATION, new Parameter(latitude, longitude));
        }

        static final class Parameter extends BackendFunctionParameters {

            private final double latitude;
            private final double longitude;

            Parameter(final double latitude, final double longitude) {

                this.latitude = latitude;
                this.longitude = longitude;
            }
        }
    }

    public static final class SearchFunction extends BackendFunction<SearchFunction.Parameter> {

        public SearchFunction(final int guideID, final String value) {

            super(SEARCH, new Parameter(guideID, value));
        }

        static final class Parameter extends BackendFunctionParameters {

            private final String value;
            /**
             * getGson's serializer for this type writes value and buildingId, so this building_id
             * name does not reach the JSON.
             */
            @SerializedName("building_id")
            private final String guideID;

            Parameter(final int guideID, final String value) {

                this.value = value;
                this.guideID = String.valueOf(guideID);
            }
        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            /**
             * getGson fills this from the element's JSON text through SearchResult's decoder.
             */
            public final SearchResult result;

            public Result(final SearchResult result) {

                this.result = result;
            }
        }
    }

    public static final class MultiDestinationImageFunction extends BackendFunction<MultiDestinationImageFunction.Parameter> {

        public MultiDestinationImageFunction(final int guideID, final int routeID) {

            super(MULTI_DESTINATION_ROUTE_IMAGE, new Parameter(guideID, routeID));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * Static, but serialized like the other static constants, so mode "uri" goes out with
             * every request.
             */
            private static final String mode = "uri";
            @SerializedName("building_id")
            private final int guideID;
            @SerializedName("route_id")
            private final int routeID;

            Parameter(final int guideID, final int routeID) {

                this.guideID = guideID;
                this.routeID = routeID;
            }
        }
    }

    public static final class GuideImageFunction extends BackendFunction<GuideImageFunction.Parameter> {

        public GuideImageFunction(
                final Function function, final int index, final String key, final int size
        ) {

            // The size argument is sent in the field named type.
            super(GUIDE_IMAGE, new Parameter(String.format(Locale.ENGLISH, "$%s.%d.%s", function.getName(), index, key), size));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            @SerializedName("building_id")
            private final String guideID;
            private final int type;

            Parameter(final long guideID, final int type) {

                this.guideID = String.valueOf(guideID);
                this.type = type;
            }

            Parameter(final String guideID, final int type) {

                this.guideID = guideID;
                this.type = type;
            }
        }
    }

    public static final class LoadRoomFunction extends BackendFunction<LoadRoomFunction.Parameter> {

        public LoadRoomFunction(final long guideID, final long roomID) {

            super(LOAD_ROOM, new Parameter(guideID, roomID));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * Unlike most parameter classes here, both ids are sent as numbers rather than
             * strings.
             */
            @SerializedName("building_id")
            private final long guideID;
            @SerializedName("room_id")
            private final long roomID;

            Parameter(final long guideID, final long roomID) {

                this.guideID = guideID;
                this.roomID = roomID;
            }
        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            public Room room;

            public static final class Room {

                /**
                 * The room object in the reply uses camelCase keys, which these annotations map.
                 */
                @SerializedName("roomId")
                public long roomID;
                @SerializedName("buildingId")
                public long   guideID;
                @SerializedName("roomName")
                public String name;
                @SerializedName("imageUri")
                public String imageUriPart;
                @SerializedName("panoramaUri")
                public String panoramaImageUriPart;
                @SerializedName("panoramaThumbUri")
                public String panoramaThumbUriPart;
            }
        }
    }

    public static final class TagInfoFunction extends BackendFunction<TagInfoFunction.Parameter> {

        public TagInfoFunction(final String tagID) {

            super(TAG_INFO, new Parameter(tagID));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * The tag id is sent under the key tagcode.
             */
            @SerializedName("tagcode")
            private final String tagID;

            Parameter(final String tagID) {

                this.tagID = tagID;
            }
        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            public Backend.Tag tag;
        }
    }

    public static final class ResolvePintagFunction extends BackendFunction<ResolvePintagFunction.Parameter> {

        public ResolvePintagFunction(final String tagID) {

            super(PIN_TAG_RESOLVE, new Parameter(tagID));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            /**
             * The tag is sent under the key pintag. The enum expects Backend.PintagResolved as the
             * result.
             */
            @SerializedName("pintag")
            private final String tag;

            private Parameter(final String tag) {

                this.tag = tag;
            }
        }
    }

    public static final class RequestPintagFunction extends BackendFunction<RequestPintagFunction.Parameter> {

        public RequestPintagFunction(
                final int guideID, final int floor, final double latitude, final double longitude
        ) {

            super(PIN_TAG_REQUEST, new Parameter(guideID, floor, latitude, longitude));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            private final int floor;
            /**
             * Coordinates go out as lat and lon, and the building as building_id.
             */
            @SerializedName("lat")
            private final double latitude;
            @SerializedName("lon")
            private final double longitude;
            @SerializedName("building_id")
            private final int guideID;

            private Parameter(
                    final int guideID, final int floor, final double latitude, final double longitude
            ) {

                this.floor = floor;
                this.latitude = latitude;
                this.longitude = longitude;
                this.guideID = guideID;
            }
        }

        @Keep
        public static final class Result extends ArrayList<String> implements BackendFunctionResult {}
    }

    public static final class LoginFunction extends BackendFunction<LoginFunction.Parameter> {

        public LoginFunction(final String username, final String password) {

            // applyDefaultLogin builds one of these from the configured user and password when no
            // token is set.
            super(LOGIN, new Parameter(username, password));
        }

        @Keep
        static final class Parameter extends BackendFunctionParameters {

            private final String username;
            private final String password;

            Parameter(final String username, final String password) {

                this.username = username;
                this.password = password;
            }
        }

        @Keep
        public static final class Result implements BackendFunctionResult {

            /**
             * Gson fills this from the userToken key of a Login result.
             */
            public String userToken;
        }
    }

    public static final class LocationStatisticsFunction extends BackendFunction<LocationStatisticsFunction.Parameter> {

        public LocationStatisticsFunction(final Backend.LocationStatisticsDatum location) {

            // A single datum is wrapped in a one-item list.
            this(Lists.newArrayList(location));
        }

        public LocationStatisticsFunction(final List<Backend.LocationStatisticsDatum> locations) {

            super(STATISTICS_LOCATION, new Parameter(locations));
        }

        @Keep
        private static final class Parameter extends BackendFunctionParameters {

            private final Backend.LocationStatisticsDatum[] fragment;

            public Parameter(final List<Backend.LocationStatisticsDatum> fragment) {

                // Copies the list into an array, so later changes to the list do not reach the
                // parameters.
                this.fragment = fragment.toArray(new Backend.LocationStatisticsDatum[0]);
            }
        }
    }

    public static final class UsageStatisticsFunction extends BackendFunction<UsageStatisticsFunction.Parameter> {

        public UsageStatisticsFunction(final Backend.UsageStatisticsDatum[] usages) {

            super(STATISTICS_USAGE, new Parameter(usages));
        }

        @Keep
        private static final class Parameter extends BackendFunctionParameters {

            private final Backend.UsageStatisticsDatum[] data;

            private Parameter(final Backend.UsageStatisticsDatum[] data) {

                // Keeps the array as passed, so changes to it made before sending show up in the
                // request.
                this.data = data;
            }
        }
    }

}
