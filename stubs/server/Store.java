// Stand-in for the app's server, for trying and testing the app on this machine: the in-memory store.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Users, sessions, patients, messages and images, plus the reference data read from seed.json.
 * Every public method is synchronized; failures are thrown as ApiError(HTTP status, message).
 */
final class Store {
    /** Password given to every user created through register (the request has no password). */
    static final String DEFAULT_PASSWORD = "welcome1";
    static final int PAGE_SIZE = 10;

    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Patient keys the server owns; patients/add never takes them from the client. */
    private static final Set<String> SERVER_FIELDS = new HashSet<>(Arrays.asList("id", "status",
            "creation_date", "last_update", "discussion_id", "creator_id", "creator_name",
            "creator_mobile_number", "creator_picture_url", "created_at_id", "created_at_name",
            "current_referrer_id", "current_referrer_name", "current_referrer_mobile_number",
            "current_referrer_picture_url", "assignee_id", "assignee_name", "assignee_mobile_number",
            "assignee_picture_url", "assigned_at_id", "assigned_at_name",
            "assigned_at_is_national_service", "unread_messages", "images"));

    private final Map<Long, JsonObject> countries = new LinkedHashMap<>();
    private final Map<Long, JsonObject> provinces = new LinkedHashMap<>();
    private final Map<Long, JsonObject> facilities = new LinkedHashMap<>();
    private final Map<Long, JsonObject> userTypes = new LinkedHashMap<>();
    private final Map<Long, JsonObject> forms = new LinkedHashMap<>();
    private final Map<Long, JsonObject> specialisations = new LinkedHashMap<>();
    private final Map<Long, JsonObject> practices = new LinkedHashMap<>();
    private final JsonArray diagnostics;
    private final JsonObject adverts;

    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<Long, String> passwords = new HashMap<>();
    private final Map<Long, JsonObject> devices = new HashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<Long, JsonObject> patients = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> involved = new HashMap<>();
    private final Map<Long, String> closed = new HashMap<>();
    private final Map<Long, Map<Long, Integer>> unread = new HashMap<>();
    private final Map<Long, List<JsonObject>> messages = new HashMap<>();
    private final Map<Long, LinkedList<Long>> recentFacilities = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private long nextId = 1000;

    Store(String seedPath) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        index(seed, "countries", countries);
        index(seed, "provinces", provinces);
        index(seed, "facilities", facilities);
        index(seed, "user_types", userTypes);
        index(seed, "forms", forms);
        index(seed, "specialisations", specialisations);
        index(seed, "practices", practices);
        diagnostics = seed.getAsJsonArray("diagnostics");
        adverts = new JsonObject();
        SimpleDateFormat advertFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000000");
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("adverts").entrySet()) {
            JsonObject info = new JsonObject();
            long days = l(e.getValue().getAsJsonObject(), "valid_days");
            info.addProperty("expires", advertFormat.format(new Date(System.currentTimeMillis() + days * 86400000L)));
            info.addProperty("tag", s(e.getValue().getAsJsonObject(), "tag"));
            adverts.add(e.getKey(), info);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("images").entrySet()) {
            images.put(e.getKey(), Base64.getDecoder().decode(e.getValue().getAsString()));
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            passwords.put(l(u, "id"), s(u, "password"));
            u.remove("password");
            users.put(l(u, "id"), u);
        }
        for (JsonElement e : seed.getAsJsonArray("patients")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            long id = l(p, "id");
            long creator = l(p, "creator_id");
            JsonArray seedMessages = p.has("messages") ? p.remove("messages").getAsJsonArray() : new JsonArray();
            p.addProperty("status", p.has("assignee_id") ? "referred" : "new");
            p.addProperty("created_at_id", l(users.get(creator), "practice_id"));
            p.addProperty("discussion_id", newId());
            p.addProperty("creation_date", now());
            p.addProperty("last_update", now());
            if (!p.has("images")) {
                p.add("images", new JsonArray());
            }
            patients.put(id, p);
            involved.put(id, new HashSet<>(Arrays.asList(creator)));
            if (p.has("assignee_id")) {
                p.addProperty("current_referrer_id", creator);
                involved.get(id).add(l(p, "assignee_id"));
                // a seeded referral counts among the creator's recent facilities, as one made through refer
                LinkedList<Long> recent = recentFacilities.computeIfAbsent(creator, k -> new LinkedList<>());
                long facilityId = l(practices.get(l(p, "assigned_at_id")), "facility_id");
                recent.remove(Long.valueOf(facilityId));
                recent.addFirst(facilityId);
            }
            for (JsonElement m : seedMessages) {
                addMessage(l(m.getAsJsonObject(), "sender_id"), id, s(m.getAsJsonObject(), "text"), null, null);
            }
        }
    }

    private static void index(JsonObject seed, String key, Map<Long, JsonObject> into) {
        for (JsonElement e : seed.getAsJsonArray(key)) {
            into.put(l(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
    }

    // ---- small JSON helpers

    static long l(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? 0 : o.get(key).getAsLong();
    }

    static String s(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    static boolean b(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private long newId() {
        return nextId++;
    }

    private static boolean matches(String text, String search) {
        return search == null || search.isEmpty()
                || (text != null && text.toLowerCase().contains(search.toLowerCase()));
    }

    private static boolean contains(JsonArray ids, long id) {
        for (JsonElement e : ids) {
            if (e.getAsLong() == id) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject without(JsonObject o, String... keys) {
        JsonObject copy = o.deepCopy();
        for (String key : keys) {
            copy.remove(key);
        }
        return copy;
    }

    // ---- sessions and accounts

    synchronized long auth(String token) {
        if (token == null || token.isEmpty()) {
            throw new ApiError(401, "Authentication required. Please log in.");
        }
        Long userId = sessions.get(token);
        if (userId == null) {
            throw new ApiError(401, "Your session has expired. Please log in again.");
        }
        return userId;
    }

    /** For the two calls registration makes with an empty token: no token is let through. */
    synchronized void optionalAuth(String token) {
        if (token != null && !token.isEmpty()) {
            auth(token);
        }
    }

    private long userIdByEmail(String email) {
        for (JsonObject u : users.values()) {
            if (email != null && email.equalsIgnoreCase(s(u, "email"))) {
                return l(u, "id");
            }
        }
        return 0;
    }

    synchronized JsonObject login(JsonObject body) {
        String email = s(body, "username");
        long userId = userIdByEmail(email);
        if (userId == 0 || !passwords.get(userId).equals(s(body, "password"))) {
            throw new ApiError(401, "Incorrect email address or password.");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, userId);
        users.get(userId).addProperty("last_active", now());
        JsonObject data = new JsonObject();
        data.addProperty("session_id", token);
        data.addProperty("user_id", userId);
        data.add("user", userJson(userId));
        return data;
    }

    synchronized void logout(String token) {
        sessions.remove(token);
    }

    synchronized void register(JsonObject body) {
        String email = s(body, "email");
        if (email == null || !email.contains("@")) {
            throw new ApiError(400, "A valid email address is required.");
        }
        if (s(body, "first_name") == null || s(body, "surname") == null) {
            throw new ApiError(400, "First name and surname are required.");
        }
        if (userIdByEmail(email) != 0) {
            throw new ApiError(400, "An account with this email address already exists.");
        }
        long id = newId();
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("email", email);
        for (String key : new String[] {"first_name", "surname", "mobile_number", "located_facility",
                "referral_facility", "practice_text", "specialisation_text", "user_type_text"}) {
            if (s(body, key) != null) {
                u.addProperty(key, s(body, key));
            }
        }
        long practiceId = l(body, "practice_id");
        if (practices.containsKey(practiceId)) {
            u.addProperty("practice_id", practiceId);
            practices.get(practiceId).getAsJsonArray("member_ids").add(id);
        }
        if (userTypes.containsKey(l(body, "user_type_id"))) {
            u.addProperty("user_type_id", l(body, "user_type_id"));
        }
        if (facilities.containsKey(l(body, "facility_id"))) {
            u.addProperty("facility_id", l(body, "facility_id"));
        }
        u.addProperty("status", "off_duty");
        u.addProperty("confirmed_at", now());
        if (s(body, "profile_pic") != null && !s(body, "profile_pic").isEmpty()) {
            String path = "media/users/" + id + "/" + newId() + ".jpg";
            images.put(path, Base64.getMimeDecoder().decode(s(body, "profile_pic")));
            u.addProperty("picture_url", path);
        }
        users.put(id, u);
        passwords.put(id, DEFAULT_PASSWORD);
    }

    synchronized String forgotPassword(String email) {
        if (userIdByEmail(email) == 0) {
            throw new ApiError(404, "No account uses this email address.");
        }
        return "Instructions to reset your password have been sent to " + email + ".";
    }

    // ---- users

    /** The User JSON the app reads, with the practice, facility and user type names filled in. */
    private JsonObject userJson(long id) {
        JsonObject stored = users.get(id);
        if (stored == null) {
            return null;
        }
        JsonObject u = stored.deepCopy();
        u.addProperty("name", s(u, "first_name") + " " + s(u, "surname"));
        u.addProperty("username", s(u, "email"));
        if (!u.has("status")) {
            u.addProperty("status", "neither");
        }
        JsonObject practice = practices.get(l(u, "practice_id"));
        if (practice != null) {
            JsonObject facility = facilities.get(l(practice, "facility_id"));
            u.addProperty("practice_name", s(practice, "name"));
            u.addProperty("can_accept_referrals", b(practice, "can_accept_referrals"));
            u.addProperty("facility_id", l(practice, "facility_id"));
            u.addProperty("referral_facility_id", l(practice, "facility_id"));
            u.addProperty("referral_facility", s(facility, "name"));
            u.addProperty("facility_name", s(facility, "name"));
            if (!u.has("located_facility")) {
                u.addProperty("located_facility", s(facility, "name"));
            }
        }
        JsonObject type = userTypes.get(l(u, "user_type_id"));
        if (type != null) {
            u.addProperty("user_type_name", s(type, "name"));
            u.addProperty("is_specialist", b(type, "is_specialist_type"));
        }
        u.addProperty("is_logged_in", sessions.containsValue(id));
        return u;
    }

    synchronized JsonObject me(long userId) {
        return userJson(userId);
    }

    synchronized JsonObject updateMe(long userId, JsonObject body) {
        JsonObject u = users.get(userId);
        String email = s(body, "email");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "A valid email address is required.");
        }
        if (email != null && userIdByEmail(email) != 0 && userIdByEmail(email) != userId) {
            throw new ApiError(400, "An account with this email address already exists.");
        }
        JsonObject device = devices.computeIfAbsent(userId, k -> new JsonObject());
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (e.getValue().isJsonNull()) {
                continue;
            }
            if (Arrays.asList("first_name", "surname", "mobile_number", "email").contains(e.getKey())) {
                u.add(e.getKey(), e.getValue());
            } else if (e.getKey().startsWith("device_") || e.getKey().equals("app_version")) {
                device.add(e.getKey(), e.getValue());
            }
        }
        u.addProperty("last_active", now());
        return userJson(userId);
    }

    synchronized void setUserType(long userId, JsonObject body) {
        if (!userTypes.containsKey(l(body, "user_type_id"))) {
            throw new ApiError(400, "Unknown user type.");
        }
        users.get(userId).addProperty("user_type_id", l(body, "user_type_id"));
    }

    synchronized String setProfilePicture(long userId, byte[] bytes) {
        if (bytes.length == 0) {
            throw new ApiError(400, "No picture was sent.");
        }
        deleteProfilePicture(userId);
        String path = "media/users/" + userId + "/" + newId() + (isPng(bytes) ? ".png" : ".jpg");
        images.put(path, bytes);
        users.get(userId).addProperty("picture_url", path);
        return path;
    }

    synchronized void deleteProfilePicture(long userId) {
        String old = s(users.get(userId), "picture_url");
        if (old != null) {
            images.remove(old);
        }
        users.get(userId).remove("picture_url");
    }

    /** on_call: the requester takes over the practice's on-call slot; off_duty: the replacement does. */
    synchronized void setStatus(long userId, boolean onCall, JsonObject body) {
        JsonObject practice = practices.get(l(users.get(userId), "practice_id"));
        long replacement = l(body, "replacement_id");
        if (!onCall && replacement != 0 && !users.containsKey(replacement)) {
            throw new ApiError(404, "The replacement user was not found.");
        }
        long newOnCall = onCall ? userId : replacement;
        users.get(userId).addProperty("status", onCall ? "on_call" : "off_duty");
        if (practice != null) {
            long previous = l(practice, "oncall_user_id");
            if (previous != 0 && previous != newOnCall && users.containsKey(previous)) {
                users.get(previous).addProperty("status", "off_duty");
            }
            if (newOnCall != 0) {
                practice.addProperty("oncall_user_id", newOnCall);
            } else if (previous == userId) {
                practice.remove("oncall_user_id");
            }
        }
        if (newOnCall != 0) {
            users.get(newOnCall).addProperty("status", "on_call");
        }
    }

    private boolean isColleague(JsonObject me, JsonObject other) {
        long practiceId = l(me, "practice_id");
        if (l(other, "practice_id") == practiceId) {
            return true;
        }
        JsonObject practice = practices.get(practiceId);
        return practice != null && contains(practice.getAsJsonArray("member_ids"), l(other, "id"));
    }

    synchronized JsonObject referees(long userId, Boolean ownPractice, String search) {
        JsonArray referees = new JsonArray();
        for (JsonObject u : users.values()) {
            if (l(u, "id") != userId && (!Boolean.TRUE.equals(ownPractice) || isColleague(users.get(userId), u))
                    && matches(s(u, "first_name") + " " + s(u, "surname"), search)) {
                referees.add(userJson(l(u, "id")));
            }
        }
        JsonObject data = new JsonObject();
        data.add("referees", referees);
        data.add("practices", new JsonArray());
        return data;
    }

    synchronized JsonObject closestReferees(long userId, int count, int page) {
        List<Long> ids = new ArrayList<>();
        for (long id : users.keySet()) {
            if (id != userId) {
                ids.add(id);
            }
        }
        int size = Math.max(count, 1);
        JsonArray referees = new JsonArray();
        for (int i = Math.max(page - 1, 0) * size; i < ids.size() && i < Math.max(page, 1) * size; i++) {
            referees.add(userJson(ids.get(i)));
        }
        JsonObject data = new JsonObject();
        data.add("referees", referees);
        data.addProperty("total_referees", ids.size());
        data.addProperty("page", page);
        data.addProperty("count", count);
        data.addProperty("total_pages", (ids.size() + size - 1) / size);
        return data;
    }

    synchronized JsonObject favouriteReferees(long userId, JsonObject body) {
        JsonArray referees = new JsonArray();
        JsonArray found = new JsonArray();
        if (body.has("user_ids")) {
            for (JsonElement e : body.getAsJsonArray("user_ids")) {
                if (users.containsKey(e.getAsLong())) {
                    referees.add(userJson(e.getAsLong()));
                }
            }
        }
        if (body.has("practice_ids")) {
            for (JsonElement e : body.getAsJsonArray("practice_ids")) {
                if (practices.containsKey(e.getAsLong())) {
                    found.add(practiceJson(practices.get(e.getAsLong()), true, true));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("referees", referees);
        data.add("practices", found);
        return data;
    }

    synchronized JsonObject practicesAndServices(long userId) {
        long practiceId = l(users.get(userId), "practice_id");
        JsonObject data = new JsonObject();
        JsonArray services = new JsonArray();
        if (practices.containsKey(practiceId)) {
            JsonObject practice = practiceJson(practices.get(practiceId), true, false);
            practice.add("user", userJson(userId));
            data.add("practice", practice);
        }
        for (JsonObject p : practices.values()) {
            boolean member = contains(p.getAsJsonArray("member_ids"), userId);
            if (l(p, "practice_for_service_id") > 0 && (l(p, "practice_for_service_id") == practiceId || member)) {
                JsonObject service = practiceJson(p, true, false);
                long serviceUser = member ? userId : l(p, "oncall_user_id");
                if (users.containsKey(serviceUser)) {
                    service.add("user", userJson(serviceUser));
                }
                services.add(service);
            }
        }
        data.add("services", services);
        return data;
    }

    // ---- reference data

    synchronized JsonArray countries(String search) {
        JsonArray out = new JsonArray();
        for (JsonObject c : countries.values()) {
            if (matches(s(c, "name"), search)) {
                out.add(c.deepCopy());
            }
        }
        return out;
    }

    synchronized JsonObject countryByCode(String code) {
        for (JsonObject c : countries.values()) {
            if (s(c, "code").equalsIgnoreCase(code)) {
                return c.deepCopy();
            }
        }
        return null;
    }

    synchronized JsonArray regions(Long countryId) {
        JsonArray out = new JsonArray();
        for (JsonObject r : provinces.values()) {
            if (countryId == null || l(r, "country_id") == countryId) {
                JsonObject region = r.deepCopy();
                region.addProperty("country", s(countries.get(l(r, "country_id")), "name"));
                out.add(region);
            }
        }
        return out;
    }

    private JsonObject facilityJson(JsonObject f) {
        JsonObject out = f.deepCopy();
        out.addProperty("province", s(provinces.get(l(f, "province_id")), "name"));
        return out;
    }

    private boolean facilityHas(long facilityId, String flag, boolean value) {
        for (JsonObject p : practices.values()) {
            if (l(p, "facility_id") == facilityId && b(p, flag) == value) {
                return true;
            }
        }
        return false;
    }

    /** Filters: search, province, excluded_province, country, national_service, is_referrable. */
    synchronized JsonArray facilities(Map<String, String> q) {
        JsonArray out = new JsonArray();
        for (JsonObject f : facilities.values()) {
            long id = l(f, "id");
            if (matches(s(f, "name"), q.get("search"))
                    && (num(q, "province") <= 0 || l(f, "province_id") == num(q, "province"))
                    && (num(q, "excluded_province") <= 0 || l(f, "province_id") != num(q, "excluded_province"))
                    && (num(q, "country") <= 0 || l(f, "country_id") == num(q, "country"))
                    && (q.get("national_service") == null
                        || facilityHas(id, "is_national_service", Boolean.parseBoolean(q.get("national_service"))))
                    && (!"true".equals(q.get("is_referrable")) || facilityHas(id, "can_accept_referrals", true))) {
                out.add(facilityJson(f));
            }
        }
        return out;
    }

    synchronized JsonObject facility(long id) {
        if (!facilities.containsKey(id)) {
            throw new ApiError(404, "Facility not found.");
        }
        return facilityJson(facilities.get(id));
    }

    synchronized JsonArray recentFacilities(long userId) {
        JsonArray out = new JsonArray();
        for (long id : recentFacilities.getOrDefault(userId, new LinkedList<>())) {
            out.add(facilityJson(facilities.get(id)));
        }
        return out;
    }

    static long num(Map<String, String> q, String key) {
        try {
            return q.get(key) == null ? 0 : Long.parseLong(q.get(key));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Bad value for " + key + ".");
        }
    }

    synchronized JsonArray specialisations(boolean detailed) {
        JsonArray out = new JsonArray();
        for (JsonObject sp : specialisations.values()) {
            JsonObject o = without(sp, "form_ids");
            JsonArray list = new JsonArray();
            for (JsonElement id : sp.getAsJsonArray("form_ids")) {
                list.add(detailed ? forms.get(id.getAsLong()).deepCopy() : without(forms.get(id.getAsLong()), "data"));
            }
            o.add("forms", list);
            out.add(o);
        }
        return out;
    }

    synchronized JsonArray userTypes() {
        JsonArray out = new JsonArray();
        userTypes.values().forEach(t -> out.add(t.deepCopy()));
        return out;
    }

    synchronized JsonArray diagnostics(Boolean recursive, Long rootId) {
        JsonArray nodes = diagnostics;
        if (rootId != null) {
            JsonObject root = findNode(diagnostics, rootId);
            nodes = root == null ? new JsonArray() : root.getAsJsonArray("children");
        }
        JsonArray out = nodes.deepCopy();
        if (Boolean.FALSE.equals(recursive)) {
            out.forEach(n -> n.getAsJsonObject().add("children", new JsonArray()));
        }
        return out;
    }

    private static JsonObject findNode(JsonArray nodes, long id) {
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            JsonObject found = l(n, "id") == id ? n
                    : n.has("children") ? findNode(n.getAsJsonArray("children"), id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    synchronized JsonObject adverts(String type) {
        JsonObject out = new JsonObject();
        if (type == null) {
            return adverts.deepCopy();
        }
        String key = adverts.has(type) ? type : "homepage";
        out.add(key, adverts.get(key).deepCopy());
        return out;
    }

    // ---- practices

    /** detailed adds users and oncall_user; nest adds the practice's services. */
    private JsonObject practiceJson(JsonObject p, boolean detailed, boolean nest) {
        JsonObject o = without(p, "member_ids", "oncall_user_id");
        JsonObject facility = facilities.get(l(p, "facility_id"));
        o.addProperty("facility_name", s(facility, "name"));
        o.addProperty("province_id", l(facility, "province_id"));
        o.addProperty("country_id", l(facility, "country_id"));
        o.addProperty("province", s(provinces.get(l(facility, "province_id")), "name"));
        o.addProperty("city", s(facility, "city"));
        o.addProperty("address_1", s(facility, "address_1"));
        o.addProperty("is_service", l(p, "practice_for_service_id") > 0);
        JsonObject onCall = userJson(l(p, "oncall_user_id"));
        o.addProperty("status", onCall != null && "on_call".equals(s(onCall, "status")) ? "on_call" : "off_duty");
        if (detailed) {
            JsonArray members = new JsonArray();
            for (JsonElement id : p.getAsJsonArray("member_ids")) {
                members.add(userJson(id.getAsLong()));
            }
            o.add("users", members);
            if (onCall != null) {
                o.add("oncall_user", onCall);
            }
        }
        if (nest) {
            JsonArray services = new JsonArray();
            for (JsonObject service : practices.values()) {
                if (l(service, "practice_for_service_id") == l(p, "id")) {
                    // a nested service names its clinician as user: the app lists the practices with an
                    // oncall_user apart from the services
                    JsonObject nested = practiceJson(service, detailed, false);
                    nested.remove("oncall_user");
                    if (users.containsKey(l(service, "oncall_user_id"))) {
                        nested.add("user", userJson(l(service, "oncall_user_id")));
                    }
                    services.add(nested);
                }
            }
            o.add("services", services);
        }
        return o;
    }

    /** mode: basic, detailed, referable or oncall; filters: facility, specialisation, province, country, national_service. */
    synchronized JsonArray practices(Map<String, String> q, String mode) {
        JsonArray out = new JsonArray();
        for (JsonObject p : practices.values()) {
            JsonObject facility = facilities.get(l(p, "facility_id"));
            if (l(p, "practice_for_service_id") == 0
                    && (num(q, "facility") <= 0 || l(p, "facility_id") == num(q, "facility"))
                    && (num(q, "specialisation") <= 0 || l(p, "specialisation_id") == num(q, "specialisation"))
                    && (num(q, "province") <= 0 || l(facility, "province_id") == num(q, "province"))
                    && (num(q, "country") <= 0 || l(facility, "country_id") == num(q, "country"))
                    && (q.get("national_service") == null
                        || b(p, "is_national_service") == Boolean.parseBoolean(q.get("national_service")))
                    && (!mode.equals("referable") || b(p, "can_accept_referrals"))
                    && (!mode.equals("oncall") || l(p, "oncall_user_id") != 0)) {
                out.add(practiceJson(p, !mode.equals("basic"), !mode.equals("basic")));
            }
        }
        return out;
    }

    synchronized JsonArray practicesAtFacility(long facilityId) {
        JsonArray out = new JsonArray();
        for (JsonObject p : practices.values()) {
            if (l(p, "facility_id") == facilityId && l(p, "practice_for_service_id") == 0) {
                out.add(practiceJson(p, true, true));
            }
        }
        return out;
    }

    private JsonObject practiceOrFail(long id) {
        if (!practices.containsKey(id)) {
            throw new ApiError(404, "Practice not found.");
        }
        return practices.get(id);
    }

    synchronized JsonObject practice(long id) {
        JsonObject p = practiceOrFail(id);
        return practiceJson(p, true, l(p, "practice_for_service_id") == 0);
    }

    synchronized JsonObject practiceForm(long id) {
        JsonObject form = forms.get(l(practiceOrFail(id), "patient_form_id"));
        if (form == null) {
            throw new ApiError(404, "This practice has no form.");
        }
        return form.deepCopy();
    }

    // ---- patients

    private boolean visible(long userId, long patientId) {
        return patients.containsKey(patientId) && !closed.containsKey(patientId)
                && involved.get(patientId).contains(userId);
    }

    private JsonObject patientOrFail(long userId, long patientId) {
        if (!visible(userId, patientId)) {
            throw new ApiError(404, "Patient not found.");
        }
        return patients.get(patientId);
    }

    private void fillUser(JsonObject o, String prefix, long userId) {
        JsonObject u = userJson(userId);
        if (u != null) {
            o.addProperty(prefix + "_name", s(u, "name"));
            o.addProperty(prefix + "_mobile_number", s(u, "mobile_number"));
            if (u.has("picture_url")) {
                o.addProperty(prefix + "_picture_url", s(u, "picture_url"));
            }
        }
    }

    private JsonObject patientJson(JsonObject p, long viewer) {
        JsonObject o = p.deepCopy();
        fillUser(o, "creator", l(p, "creator_id"));
        fillUser(o, "current_referrer", l(p, "current_referrer_id"));
        fillUser(o, "assignee", l(p, "assignee_id"));
        if (practices.containsKey(l(p, "created_at_id"))) {
            o.addProperty("created_at_name", s(practices.get(l(p, "created_at_id")), "name"));
        }
        if (practices.containsKey(l(p, "assigned_at_id"))) {
            JsonObject at = practices.get(l(p, "assigned_at_id"));
            o.addProperty("assigned_at_name", s(at, "name"));
            o.addProperty("assigned_at_is_national_service", b(at, "is_national_service"));
        }
        o.addProperty("unread_messages", unread.getOrDefault(l(p, "id"), new HashMap<>()).getOrDefault(viewer, 0));
        return o;
    }

    /** Creates the patient, or updates it when id (or a known uuid) names one the user can see. */
    synchronized long addPatient(long userId, JsonObject body) {
        long id = l(body, "id");
        JsonObject p = null;
        if (id > 0) {
            p = patientOrFail(userId, id);
        } else if (s(body, "uuid") != null) {
            for (JsonObject known : patients.values()) {
                if (s(body, "uuid").equals(s(known, "uuid")) && visible(userId, l(known, "id"))) {
                    p = known;
                }
            }
        }
        if (p == null) {
            id = newId();
            p = new JsonObject();
            p.addProperty("id", id);
            p.addProperty("status", "new");
            p.addProperty("creator_id", userId);
            p.addProperty("created_at_id", l(users.get(userId), "practice_id"));
            p.addProperty("discussion_id", newId());
            p.addProperty("creation_date", now());
            p.add("images", new JsonArray());
            patients.put(id, p);
            involved.put(id, new HashSet<>(Arrays.asList(userId)));
        }
        id = l(p, "id");
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!SERVER_FIELDS.contains(e.getKey()) && !e.getValue().isJsonNull()) {
                p.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        JsonArray merged = new JsonArray();
        if (body.has("images") && body.get("images").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("images")) {
                JsonObject image = imageByReference(p, s(e.getAsJsonObject(), "reference"));
                if (image == null) {
                    image = new JsonObject();
                    image.addProperty("id", newId());
                    image.addProperty("url", s(e.getAsJsonObject(), "url"));
                    image.addProperty("reference", s(e.getAsJsonObject(), "reference"));
                }
                merged.add(image);
            }
        }
        p.add("images", merged);
        p.addProperty("last_update", now());
        return id;
    }

    private static JsonObject imageByReference(JsonObject patient, String reference) {
        for (JsonElement e : patient.getAsJsonArray("images")) {
            if (reference != null && reference.equals(s(e.getAsJsonObject(), "reference"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** With patient_ids: those patients (page 1 of 1) and the ids the user can no longer see. */
    synchronized JsonObject listPatients(long userId, int page, JsonObject body) {
        List<JsonObject> list = new ArrayList<>();
        JsonArray invalid = new JsonArray();
        int pages;
        if (body.has("patient_ids") && body.get("patient_ids").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("patient_ids")) {
                if (visible(userId, e.getAsLong())) {
                    list.add(patients.get(e.getAsLong()));
                } else {
                    invalid.add(e.getAsLong());
                }
            }
            page = 1;
            pages = 1;
        } else {
            for (JsonObject p : patients.values()) {
                long id = l(p, "id");
                if (visible(userId, id)) {
                    list.add(p);
                } else if (closed.containsKey(id) && involved.get(id).contains(userId)) {
                    invalid.add(id);
                }
            }
            list.sort((a, c) -> {
                int byDate = s(c, "last_update").compareTo(s(a, "last_update"));
                return byDate != 0 ? byDate : Long.compare(l(c, "id"), l(a, "id"));
            });
            pages = Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        }
        int total = list.size();
        JsonArray out = new JsonArray();
        int from = body.has("patient_ids") ? 0 : (Math.max(page, 1) - 1) * PAGE_SIZE;
        for (int i = from; i < list.size() && i < from + (body.has("patient_ids") ? total : PAGE_SIZE); i++) {
            out.add(patientJson(list.get(i), userId));
        }
        JsonObject data = new JsonObject();
        data.addProperty("page", page);
        data.addProperty("pages", pages);
        data.addProperty("server_time", now());
        data.add("patients", out);
        data.add("invalid_patient_ids", invalid);
        data.addProperty("total_patients", total);
        return data;
    }

    private void assign(JsonObject p, long from, long to, long practiceId) {
        p.addProperty("status", "referred");
        p.addProperty("current_referrer_id", from);
        p.addProperty("assignee_id", to);
        p.addProperty("assigned_at_id", practiceId);
        p.addProperty("last_update", now());
        involved.get(l(p, "id")).add(to);
    }

    /** practice_id: its on-call user (else first member) takes the patient; user_id: that user. */
    synchronized JsonObject refer(long userId, long patientId, JsonObject body) {
        JsonObject p = patientOrFail(userId, patientId);
        long practiceId = l(body, "practice_id");
        long to = l(body, "user_id");
        if (to > 0) {
            if (!users.containsKey(to)) {
                throw new ApiError(404, "The user to refer to was not found.");
            }
            practiceId = practiceId > 0 ? practiceId : l(users.get(to), "practice_id");
        } else if (practiceId > 0) {
            JsonObject practice = practiceOrFail(practiceId);
            to = l(practice, "oncall_user_id");
            if (to == 0 && practice.getAsJsonArray("member_ids").size() > 0) {
                to = practice.getAsJsonArray("member_ids").get(0).getAsLong();
            }
            if (to == 0) {
                throw new ApiError(400, "Nobody at this practice can take referrals right now.");
            }
        } else {
            throw new ApiError(400, "A practice or a user to refer to is required.");
        }
        if (to == userId) {
            throw new ApiError(400, "You cannot refer a patient to yourself.");
        }
        assign(p, userId, to, practiceId);
        JsonObject practice = practices.get(practiceId);
        if (practice != null) {
            LinkedList<Long> recent = recentFacilities.computeIfAbsent(userId, k -> new LinkedList<>());
            recent.remove(Long.valueOf(l(practice, "facility_id")));
            recent.addFirst(l(practice, "facility_id"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("referral_id", newId());
        data.addProperty("to_user_id", to);
        return data;
    }

    synchronized JsonObject handover(long userId, long patientId, JsonObject body) {
        JsonObject p = patientOrFail(userId, patientId);
        long to = l(body, "to_user_id");
        if (!users.containsKey(to)) {
            throw new ApiError(404, "The user to hand over to was not found.");
        }
        if (to == userId) {
            throw new ApiError(400, "You cannot hand a patient over to yourself.");
        }
        // The current referrer hands the patient to a colleague, who becomes the current referrer.
        p.addProperty("current_referrer_id", to);
        p.addProperty("last_update", now());
        involved.get(patientId).add(to);
        JsonObject data = new JsonObject();
        data.addProperty("handover_id", newId());
        data.addProperty("to_user_id", to);
        return data;
    }

    synchronized void close(long userId, long patientId, JsonObject body) {
        JsonObject p = patientOrFail(userId, patientId);
        closed.put(patientId, s(body, "comment") == null ? "" : s(body, "comment"));
        p.addProperty("last_update", now());
    }

    synchronized void updateInfo(long userId, long patientId, JsonObject body) {
        JsonObject p = patientOrFail(userId, patientId);
        if (!p.has("patient_info")) {
            p.add("patient_info", new JsonArray());
        }
        JsonArray info = p.getAsJsonArray("patient_info");
        if (body.has("patient_info")) {
            for (JsonElement e : body.getAsJsonArray("patient_info")) {
                String type = s(e.getAsJsonObject(), "type");
                for (int i = info.size() - 1; i >= 0; i--) {
                    if (type != null && type.equals(s(info.get(i).getAsJsonObject(), "type"))) {
                        info.remove(i);
                    }
                }
                info.add(e.deepCopy());
            }
        }
        p.addProperty("last_update", now());
    }

    // ---- discussions

    private void addMessage(long senderId, long patientId, String text, String pictureUrl, String uuid) {
        JsonObject m = new JsonObject();
        m.addProperty("id", newId());
        m.addProperty("patient_id", patientId);
        m.addProperty("discussion_id", l(patients.get(patientId), "discussion_id"));
        m.addProperty("sender_id", senderId);
        m.addProperty("sender", s(userJson(senderId), "name"));
        if (text != null) {
            m.addProperty("text", text);
        }
        if (pictureUrl != null) {
            m.addProperty("picture_url", pictureUrl);
        }
        m.addProperty("creation_date", now());
        m.addProperty("is_service_message", false);
        if (uuid != null) {
            m.addProperty("uuid", uuid);
        }
        messages.computeIfAbsent(patientId, k -> new ArrayList<>()).add(m);
        Map<Long, Integer> counts = unread.computeIfAbsent(patientId, k -> new HashMap<>());
        for (long other : involved.get(patientId)) {
            if (other != senderId) {
                counts.merge(other, 1, Integer::sum);
            }
        }
        patients.get(patientId).addProperty("last_update", now());
    }

    synchronized JsonObject discussion(long userId, long patientId, Boolean unreadOnly) {
        patientOrFail(userId, patientId);
        List<JsonObject> all = messages.getOrDefault(patientId, new ArrayList<>());
        Map<Long, Integer> counts = unread.computeIfAbsent(patientId, k -> new HashMap<>());
        int from = Boolean.TRUE.equals(unreadOnly) ? all.size() - counts.getOrDefault(userId, 0) : 0;
        JsonArray out = new JsonArray();
        for (int i = Math.max(from, 0); i < all.size(); i++) {
            out.add(without(all.get(i), "uuid"));
        }
        counts.remove(userId);
        JsonObject data = new JsonObject();
        data.add("messages", out);
        return data;
    }

    synchronized void sendMessage(long userId, long patientId, JsonObject body) {
        patientOrFail(userId, patientId);
        String text = s(body, "text");
        String pictureUrl = s(body, "picture_url");
        if ((text == null || text.isEmpty()) && (pictureUrl == null || pictureUrl.isEmpty())) {
            throw new ApiError(400, "A message needs text or a picture.");
        }
        String uuid = s(body, "uuid");
        for (JsonObject m : messages.getOrDefault(patientId, new ArrayList<>())) {
            if (uuid != null && uuid.equals(s(m, "uuid"))) {
                return;
            }
        }
        addMessage(userId, patientId, text, pictureUrl, uuid);
    }

    // ---- images

    static boolean isPng(byte[] bytes) {
        return bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    }

    /** Stores the bytes under a path made of the patient and reference; the same pair keeps its url. */
    synchronized String uploadImage(long userId, long patientId, String reference, byte[] bytes) {
        JsonObject p = patientOrFail(userId, patientId);
        if (bytes.length == 0) {
            throw new ApiError(400, "No image was sent.");
        }
        String path = "media/patients/" + patientId + "/" + reference.replaceAll("[^A-Za-z0-9_.-]", "_")
                + (isPng(bytes) ? ".png" : ".jpg");
        images.put(path, bytes);
        JsonObject image = imageByReference(p, reference);
        if (image != null) {
            image.addProperty("url", path);
        }
        return path;
    }

    synchronized byte[] image(String path) {
        return images.get(path);
    }

    // ---- for tests

    synchronized JsonObject userByEmail(String email) {
        long id = userIdByEmail(email);
        return id == 0 ? null : userJson(id);
    }

    synchronized String deviceToken(String email) {
        JsonObject device = devices.get(userIdByEmail(email));
        return device == null ? null : s(device, "device_token");
    }

    synchronized JsonObject patient(long id) {
        if (!patients.containsKey(id)) {
            return null;
        }
        JsonObject o = patientJson(patients.get(id), 0);
        o.addProperty("closed", closed.containsKey(id));
        if (closed.containsKey(id)) {
            o.addProperty("close_comment", closed.get(id));
        }
        return o;
    }

    synchronized JsonObject lastMessage(long patientId) {
        List<JsonObject> list = messages.get(patientId);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1).deepCopy();
    }
}
