/*
 * Holds a translation on/off policy made of a default plus per-server and per-channel rule lists,
 * and decides which of them applies to a guild and channel pair. Stored JSON is read by parse,
 * which checks the exact key set and value types before building an instance, and toJson writes
 * the same shape back. The constructor copies both lists into unmodifiable lists and rejects null
 * entries, duplicate IDs and more than MAX_RULES rules, so parsed and directly built instances
 * keep the same rules. allows checks channel rules first, then server rules, then the default.
 * sameMatchingPolicy compares only what allows reads, while equals also compares labels and list
 * order.
 */
package io.github.alrovia.discordautotranslate.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Immutable server-array and channel-array decisions used for translation policy.
 */
public final class TranslationScope {
    /**
     * Caps each list separately and is checked in both parseRules and copyRules.
     */
    public static final int MAX_RULES = 256;
    /**
     * Applies to the trimmed label, so an 82-character label with one space at each end still
     * passes.
     */
    public static final int MAX_LABEL_LENGTH = 80;
    /** Scope that translates everything and has no rules. */
    public static final TranslationScope ALL = new TranslationScope(
            true, Collections.<Rule>emptyList(), Collections.<Rule>emptyList());

    /** One array entry; rule IDs must be unique within their array. */
    public static final class Rule {
        public final String id;
        public final String label;
        public final boolean translate;

        /**
         * The ID is stored untrimmed, so " 123" fails isValidId. The label is trimmed before its
         * length is checked, and a label that is empty after trimming is allowed.
         */
        public Rule(String id, String label, boolean translate) {
            if (!isValidId(id)) throw new IllegalArgumentException("Invalid rule ID");
            if (label == null) throw new IllegalArgumentException("Rule label must not be null");
            String normalizedLabel = label.trim();
            if (normalizedLabel.length() > MAX_LABEL_LENGTH) {
                throw new IllegalArgumentException("Rule label exceeds " + MAX_LABEL_LENGTH + " characters");
            }
            this.id = id;
            this.label = normalizedLabel;
            this.translate = translate;
        }

        /**
         * Labels are compared after trimming, so rules built with "a" and " a " are equal.
         */
        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Rule)) return false;
            Rule that = (Rule) other;
            return translate == that.translate
                    && id.equals(that.id)
                    && label.equals(that.label);
        }

        @Override public int hashCode() {
            int result = id.hashCode();
            result = 31 * result + label.hashCode();
            return 31 * result + Boolean.hashCode(translate);
        }
    }

    public final boolean defaultTranslate;
    public final List<Rule> servers;
    public final List<Rule> channels;

    /**
     * Both lists go through copyRules even when parse built them, so duplicate IDs are caught here
     * and not in parseRules.
     */
    public TranslationScope(
            boolean defaultTranslate, List<Rule> servers, List<Rule> channels) {
        this.defaultTranslate = defaultTranslate;
        this.servers = copyRules(servers, "servers");
        this.channels = copyRules(channels, "channels");
    }

    /** Parses the exact schema rather than inferring policy from malformed input. */
    public static TranslationScope parse(String storedJson) {
        if (storedJson == null || storedJson.trim().isEmpty()) {
            throw new IllegalArgumentException("Translation scope JSON must not be empty or null");
        }
        try {
            // nextValue reads a single value, and nextClean returning 0 means only whitespace is
            // left. Trailing text, or a second object after the first, is therefore rejected.
            JSONTokener tokener = new JSONTokener(storedJson);
            Object root = tokener.nextValue();
            if (!(root instanceof JSONObject) || tokener.nextClean() != 0) {
                throw new IllegalArgumentException(
                        "Translation scope must be one JSON object");
            }
            JSONObject object = (JSONObject) root;
            // Checking the keys first means a missing key produces the schema message instead of a
            // JSONException from get.
            requireKeys(object, "defaultTranslate", "servers", "channels");
            Object defaultValue = object.get("defaultTranslate");
            // The instanceof test accepts only a real JSON boolean, so a string "true" or a number
            // is rejected.
            if (!(defaultValue instanceof Boolean)) {
                throw new IllegalArgumentException("defaultTranslate must be a boolean");
            }
            return new TranslationScope(
                    (Boolean) defaultValue,
                    parseRules(object.get("servers"), "servers"),
                    parseRules(object.get("channels"), "channels"));
        } catch (JSONException e) {
            // Wraps JSON syntax errors so that malformed JSON and schema violations both reach
            // callers as IllegalArgumentException.
            throw new IllegalArgumentException("Invalid translation scope JSON", e);
        }
    }

    private static List<Rule> parseRules(Object value, String name) throws JSONException {
        if (!(value instanceof JSONArray)) {
            throw new IllegalArgumentException(name + " must be an array");
        }
        JSONArray array = (JSONArray) value;
        // The size is checked before any item is read, so an oversized array fails before any Rule
        // is built.
        if (array.length() > MAX_RULES) {
            throw new IllegalArgumentException(name + " exceeds " + MAX_RULES + " rules");
        }
        List<Rule> rules = new ArrayList<>(array.length());
        for (int index = 0; index < array.length(); index++) {
            Object item = array.get(index);
            if (!(item instanceof JSONObject)) {
                throw new IllegalArgumentException(name + " rule must be an object");
            }
            JSONObject object = (JSONObject) item;
            requireKeys(object, "id", "label", "translate");
            Object id = object.get("id");
            Object label = object.get("label");
            Object translate = object.get("translate");
            // IDs must be JSON strings, so a numeric id such as 123 is rejected even though it
            // would be a valid ID as text.
            if (!(id instanceof String)
                    || !(label instanceof String)
                    || !(translate instanceof Boolean)) {
                throw new IllegalArgumentException(
                        "Rule requires string id/label and boolean translate");
            }
            rules.add(new Rule((String) id, (String) label, (Boolean) translate));
        }
        return rules;
    }

    /**
     * Throws on any key outside the three names and counts the rest. For example,
     * {"servers":[],"channels":[]} counts 2 and fails, and an extra "x" key fails inside the loop.
     */
    private static void requireKeys(JSONObject object, String first, String second, String third) {
        int count = 0;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!first.equals(key) && !second.equals(key) && !third.equals(key)) {
                throw new IllegalArgumentException("Unknown translation scope key: " + key);
            }
            count++;
        }
        if (count != 3 || !object.has(first) || !object.has(second) || !object.has(third)) {
            throw new IllegalArgumentException(
                    "Translation scope object requires exactly " + first + ", " + second + ", " + third);
        }
    }

    /**
     * Keeps the source order and returns an unmodifiable view of a private copy, so later changes
     * to the caller's list do not reach this scope. Duplicates are detected by ID alone, so two
     * rules with the same ID but different translate values are still rejected.
     */
    private static List<Rule> copyRules(List<Rule> source, String name) {
        if (source == null) throw new IllegalArgumentException(name + " must not be null");
        if (source.size() > MAX_RULES) {
            throw new IllegalArgumentException(name + " exceeds " + MAX_RULES + " rules");
        }
        List<Rule> copy = new ArrayList<>(source.size());
        Set<String> ids = new HashSet<>();
        for (Rule rule : source) {
            if (rule == null) throw new IllegalArgumentException(name + " must not contain null rules");
            if (!ids.add(rule.id)) {
                throw new IllegalArgumentException("Duplicate " + name + " rule ID: " + rule.id);
            }
            copy.add(rule);
        }
        return Collections.unmodifiableList(copy);
    }

    /** Enforces channel-over-server-over-default precedence. */
    public boolean allows(String guildId, String channelId) {
        if (!isValidId(channelId) || (guildId != null && !isValidId(guildId))) return false;
        for (Rule rule : channels) {
            if (rule.id.equals(channelId)) return rule.translate;
        }
        if (guildId != null) {
            for (Rule rule : servers) {
                if (rule.id.equals(guildId)) return rule.translate;
            }
        }
        return defaultTranslate;
    }

    /**
     * Tests only the inputs read by {@link #allows}; labels are ignored.
     */
    public boolean sameMatchingPolicy(TranslationScope other) {
        return other != null
                && defaultTranslate == other.defaultTranslate
                && sameRuleActions(servers, other.servers)
                && sameRuleActions(channels, other.channels);
    }

    /**
     * Equal sizes plus every left ID mapping to the same action on the right means both lists hold
     * the same IDs and actions, because IDs are unique within each list. Order is ignored, so
     * [a:true, b:false] matches [b:false, a:true]. A missing ID gives null from get, and the
     * equals check then fails.
     */
    private static boolean sameRuleActions(List<Rule> left, List<Rule> right) {
        if (left.size() != right.size()) return false;
        Map<String, Boolean> actions = new HashMap<>();
        for (Rule rule : right) actions.put(rule.id, rule.translate);
        for (Rule rule : left) {
            if (!Boolean.valueOf(rule.translate).equals(actions.get(rule.id))) return false;
        }
        return true;
    }

    /** Serializes the exact schema consumed by {@link #parse(String)}. */
    public String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{\"defaultTranslate\":").append(defaultTranslate).append(',')
                .append("\"servers\":");
        appendRules(builder, servers);
        builder.append(",\"channels\":");
        appendRules(builder, channels);
        return builder.append('}').toString();
    }

    private static void appendRules(StringBuilder output, List<Rule> rules) {
        output.append('[');
        for (int index = 0; index < rules.size(); index++) {
            if (index > 0) output.append(',');
            Rule rule = rules.get(index);
            output.append("{\"id\":").append(JSONObject.quote(rule.id))
                    .append(",\"label\":").append(JSONObject.quote(rule.label))
                    .append(",\"translate\":").append(rule.translate).append('}');
        }
        output.append(']');
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TranslationScope)) return false;
        TranslationScope that = (TranslationScope) other;
        return defaultTranslate == that.defaultTranslate
                && servers.equals(that.servers)
                && channels.equals(that.channels);
    }

    /**
     * Combines the same fields that equals compares, keeping the two consistent.
     */
    @Override public int hashCode() {
        int result = Boolean.hashCode(defaultTranslate);
        result = 31 * result + servers.hashCode();
        return 31 * result + channels.hashCode();
    }

    /** Discord IDs are positive decimal numbers within the unsigned 64-bit range. */
    public static boolean isValidId(String id) {
        if (id == null || id.isEmpty() || id.length() > 20 || id.charAt(0) == '0') return false;
        for (int index = 0; index < id.length(); index++) {
            char character = id.charAt(index);
            if (character < '0' || character > '9') return false;
        }
        return new BigInteger(id).bitLength() <= 64;
    }
}
