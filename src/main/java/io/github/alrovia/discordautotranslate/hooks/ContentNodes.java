/*
 * Replaces the translatable text of a reflected rich-text tree with a translated string while
 * keeping every non-text node. buildPlan walks the ContentTree events once to produce an
 * AlignmentPlan. It holds one slot per translatable chunk, with paragraph group ids, line-break
 * flags, source line counts and list-prefix flags, plus an ordered token list of slots and anchors
 * (URLs, emoji, retained markers). The translation is validated against that plan, split at
 * anchors and <xN> style tags, and each interval's paragraphs and lines are spread over the slots.
 * rebuild then walks the tree in the same order, consuming one part per translatable chunk and
 * constructing new nodes reflectively. Any mismatch raises a Rejection, which replacePlanned logs
 * and turns into a null result.
 */
package io.github.alrovia.discordautotranslate.hooks;

import io.github.alrovia.discordautotranslate.core.BlankLines;
import io.github.alrovia.discordautotranslate.core.ContentTree;
import io.github.alrovia.discordautotranslate.core.HookConfiguration;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Reflect;
import io.github.alrovia.discordautotranslate.core.RetainedNodeMarkers;
import io.github.alrovia.discordautotranslate.core.Segments;
import io.github.alrovia.discordautotranslate.core.TextExtractor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless utility; every member is static and the private constructor blocks instantiation.
 */
public final class ContentNodes {
    /**
     * Matches the start of any opening or closing tag named x that is not followed by a letter or
     * underscore, ignoring case and inner spaces. Look-alikes such as </X1> or < x2> are therefore
     * caught by requireStyleMarkers and rejected instead of passing through as text, while <xml>
     * is not matched.
     */
    private static final Pattern STYLE_PREFIX = Pattern.compile("<\\s*/?\\s*x(?![A-Za-z_])", Pattern.CASE_INSENSITIVE);
    /**
     * A list marker at the start of the text: optional spaces, a bullet character or a number
     * ending in '.' or ')', then at least one whitespace character; "- item" and "2) item" match,
     * "-item" does not.
     */
    private static final Pattern LIST_MARKER = Pattern.compile("^\\s*(?:[-*+•◦·▪▫]\\s+|\\d+[.)]\\s+)");

    private ContentNodes() {}

    /**
     * Compares the semantic name HookConfiguration maps the runtime class to, so any concrete
     * class mapped to that name qualifies; null never does.
     */
    public static boolean isAnnotated(Object value) {
        return value != null && "AnnotatedStructurableText".equals(HookConfiguration.semanticTypeName(value.getClass()));
    }

    /**
     * Same semantic-name test as isAnnotated, for the primitive variant.
     */
    public static boolean isPrimitive(Object value) {
        return value != null && "PrimitiveStructurableText".equals(HookConfiguration.semanticTypeName(value.getClass()));
    }

    /**
     * Returns the rebuilt top-level children, or null after logging the Rejection's reason, its
     * expected and actual counts (-1 when not applicable) and any structural diagnostics. Other
     * runtime exceptions, such as the IllegalStateException from buildPlan, are not caught here.
     */
    public static List<Object> replacePlanned(ContentTree plan, String translated) {
        try {
            return replaceChecked(plan, translated);
        } catch (Rejection rejection) {
            ProjectLog.info("content replacement rejected reason=" + rejection.reason.name()
                    + " expected=" + rejection.expected + " actual=" + rejection.actual + rejection.structure);
            return null;
        }
    }

    /**
     * Runs the cheap input checks first, then aligns and rebuilds; the result has one entry per
     * root child, in order. Two count checks bracket the rebuild: the aligner must yield exactly
     * segmentCount parts, and the rebuild must consume all of them.
     */
    static List<Object> replaceChecked(ContentTree plan, String translated) {
        if (plan == null || translated == null) throw reject(RejectionReason.INVALID_INPUT);
        if (translated.trim().isEmpty()) throw reject(RejectionReason.EMPTY_TRANSLATION);
        int expected = plan.segmentCount;
        if (expected == 0) throw reject(RejectionReason.NO_TRANSLATABLE_SEGMENTS);
        // Segment markers inside the translation would clash with the segment scheme, so they are
        // refused before any alignment.
        if (Segments.hasSegmentMarkers(translated)) throw reject(RejectionReason.SEGMENT_MARKER);
        // Line endings are unified first because paragraph and line splitting below only look at
        // '\n'.
        String normalized = normalize(translated);
        if (normalized.isEmpty()) throw reject(RejectionReason.EMPTY_TRANSLATION);
        AlignmentPlan alignmentPlan = buildPlan(plan);
        List<String> parts = alignTranslation(normalized, alignmentPlan);
        if (parts.size() != expected) {
            throw new Rejection(RejectionReason.PART_COUNT, expected, parts.size());
        }
        // Checked on the joined parts so no translated text can carry the reserved retained-node
        // prefix into the rebuilt nodes.
        if (RetainedNodeMarkers.hasReservedPrefix(String.join("", parts))) {
            throw reject(RejectionReason.RETAINED_MARKER);
        }
        Replacement replacement = new Replacement(parts);
        // All root children share one Replacement cursor, so parts are consumed in the same order
        // buildPlan assigned slots from the event stream.
        List<Object> result = new ArrayList<>(plan.root.children.size());
        for (ContentTree.Node child : plan.root.children) result.add(rebuild(child, replacement));
        // Unconsumed parts mean the tree held fewer translatable chunks than the plan counted.
        if (replacement.next != expected) {
            throw new Rejection(RejectionReason.CONSUMPTION_COUNT, expected, replacement.next);
        }
        return result;
    }

    /**
     * Turns CRLF and lone CR into LF, then trims; "a\r\nb\r" becomes "a\nb".
     */
    static String normalize(String content) {
        return content.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    /**
     * Rebuilds one node depth-first, left to right. A node comes back as the same reference when
     * nothing under it was translated, and parents detect change by identity against
     * child.original. Unchanged subtrees must still pass ContentTree.retainedStructureMatches or
     * the whole replacement is rejected.
     */
    private static Object rebuild(ContentTree.Node node, Replacement replacement) {
        // A node without an original object yields null and consumes no part.
        if (node.original == null) return null;
        // A SEQUENCE is rebuilt as a plain List of its rebuilt children rather than as a reflected
        // copy.
        if (node.kind == ContentTree.Kind.SEQUENCE) {
            List<Object> values = new ArrayList<>(node.children.size());
            boolean changed = false;
            for (ContentTree.Node child : node.children) {
                Object value = rebuild(child, replacement);
                changed |= value != child.original;
                values.add(value);
            }
            if (!changed && !ContentTree.retainedStructureMatches(node)) {
                throw reject(RejectionReason.RETAINED_STRUCTURE_CHANGED);
            }
            return changed ? values : node.original;
        }
        if (node.kind == ContentTree.Kind.TEXT) {
            // Only TEXT nodes with at least one segment are rebuilt; the rest are returned as they
            // are.
            if (node.text != null && node.segmentCount != 0) {
                // Checked up front so a short parts list yields CONSUMPTION_COUNT instead of an
                // index exception; with next=3, segmentCount=2 and 4 parts, 5 > 4 rejects.
                if (replacement.next + node.segmentCount > replacement.parts.size()) {
                    throw new Rejection(RejectionReason.CONSUMPTION_COUNT, replacement.parts.size(),
                            replacement.next + node.segmentCount);
                }
                String source = node.text;
                int leadingEnd = node.leadingEnd;
                int trailingStart = node.trailingStart;
                StringBuilder text = new StringBuilder();
                // The text is reassembled from leading whitespace, chunks joined by their original
                // separators, and trailing whitespace. With chunks "Hi" and "there" joined by " ",
                // translatable true then false, and part "Salut", the body becomes "Salut there".
                text.append(source, 0, leadingEnd);
                for (int index = 0; index < node.chunks.size(); index++) {
                    if (index > 0) text.append(node.separators.get(index - 1));
                    String chunk = node.chunks.get(index);
                    if (!node.translatable.get(index)) {
                        // Non-translatable chunks keep their source text
                        // without consuming a translated part.
                        text.append(chunk);
                    } else {
                        text.append(replacement.parts.get(replacement.next++));
                    }
                }
                text.append(source, trailingStart, source.length());
                // The new node comes from the runtime class's single-String constructor; a failure
                // is reported as TEXT_CONSTRUCTOR.
                Object replacementNode = createTextNode(node.original, text.toString());
                if (replacementNode == null) throw reject(RejectionReason.TEXT_CONSTRUCTOR);
                return replacementNode;
            }
            return node.original;
        }
        // Containers and lists are copied with new children only when some child changed;
        // otherwise the original is kept after the retained-structure check.
        if (node.kind == ContentTree.Kind.CONTAINER || node.kind == ContentTree.Kind.LIST) {
            List<Object> children = new ArrayList<>(node.children.size());
            boolean changed = false;
            for (ContentTree.Node child : node.children) {
                Object value = rebuild(child, replacement);
                changed |= value != child.original;
                children.add(value);
            }
            if (!changed) {
                if (ContentTree.retainedStructureMatches(node)) return node.original;
                throw reject(RejectionReason.RETAINED_STRUCTURE_CHANGED);
            }
            Object copy = copyWith(node.original, children);
            if (copy == null) throw reject(RejectionReason.CONTAINER_CONSTRUCTOR);
            return copy;
        }
        // Every other kind is kept as the original object, provided its retained structure still
        // matches.
        if (!ContentTree.retainedStructureMatches(node)) {
            throw reject(RejectionReason.RETAINED_STRUCTURE_CHANGED);
        }
        return node.original;
    }

    /**
     * Copies a container with its child list replaced. A constructor layout configured for the
     * node's semantic type takes priority. Otherwise the declared copy method is used, with each
     * non-list argument read from the componentN accessor matching its position. Returns null when
     * neither route applies, which rebuild reports as CONTAINER_CONSTRUCTOR.
     */
    private static Object copyWith(Object object, List<Object> children) {
        Class<?> type = object.getClass();
        HookConfiguration configuration = HookConfiguration.activeConfiguration();
        String semantic = HookConfiguration.semanticTypeName(type);
        JSONObject layout = configuration == null || semantic == null ? null : configuration.nodeConstructor(semantic);
        if (layout != null) return constructWithReplacedChildren(object, children, layout);
        Method copy = findCopyMethod(type);
        if (copy == null) return null;
        Class<?>[] parameters = copy.getParameterTypes();
        Object[] arguments = new Object[parameters.length];
        // The first List-typed parameter receives the rebuilt children;
        // every other parameter keeps its original component value.
        int childrenIndex = -1;
        for (int index = 0; index < parameters.length; index++) {
            if (List.class.isAssignableFrom(parameters[index]) && childrenIndex < 0) {
                arguments[index] = children;
                childrenIndex = index;
            } else {
                // componentN numbering starts at 1, so for copy(a, list, b) the calls are
                // component1 and component3.
                arguments[index] = component(object, index + 1);
            }
        }
        // Without a List parameter the copy method cannot take new children, so no copy is made.
        if (childrenIndex < 0) return null;
        return Reflect.call(copy, object, arguments);
    }

    /**
     * Interprets a JSON layout. parameterTypes lists the constructor's parameter class names in
     * order, and arguments gives, per position, a kind. That kind is field (read from the named
     * declared field of the original), children (the rebuilt list) or integer (a literal value).
     * An unknown kind, missing key, absent class, field or constructor, or a throwing constructor
     * all yield null.
     */
    private static Object constructWithReplacedChildren(Object object, List<Object> children,
                                                        JSONObject layout) {
        Class<?> type = object.getClass();
        try {
            JSONArray parameterTypes = layout.getJSONArray("parameterTypes");
            JSONArray arguments = layout.getJSONArray("arguments");
            int parameterCount = parameterTypes.length();
            Class<?>[] parameters = new Class<?>[parameterCount];
            for (int index = 0; index < parameters.length; index++) {
                // Non-primitive names resolve through the node class's own loader.
                parameters[index] = constructorParameterType(parameterTypes.getString(index), type.getClassLoader());
            }
            Constructor<?> constructor = type.getDeclaredConstructor(parameters);
            Object[] values = new Object[parameters.length];
            for (int index = 0; index < values.length; index++) {
                JSONObject argument = arguments.getJSONObject(index);
                switch (argument.getString("kind")) {
                    case "field" -> {
                        Field field = type.getDeclaredField(argument.getString("name"));
                        field.setAccessible(true);
                        values[index] = field.get(object);
                    }
                    case "children" -> values[index] = children;
                    case "integer" -> values[index] = argument.getInt("value");
                    default -> {
                        return null;
                    }
                }
            }
            constructor.setAccessible(true);
            return constructor.newInstance(values);
        } catch (Throwable ignored) {
            // The caller records an exact constructor rejection reason.
            return null;
        }
    }

    /**
     * Maps Java primitive keywords to their class objects, which Class.forName cannot load; any
     * other name is loaded without running static initializers.
     */
    private static Class<?> constructorParameterType(String name, ClassLoader loader)
            throws ClassNotFoundException {
        return switch (name) {
            case "byte" -> byte.class;
            case "short" -> short.class;
            case "int" -> int.class;
            case "long" -> long.class;
            case "float" -> float.class;
            case "double" -> double.class;
            case "boolean" -> boolean.class;
            case "char" -> char.class;
            default -> Class.forName(name, false, loader);
        };
    }

    /**
     * Returns null on any failure, including a missing String constructor or one that throws.
     */
    private static Object createTextNode(Object original, String text) {
        try {
            Constructor<?> constructor = original.getClass().getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(text);
        } catch (Throwable ignored) {
            // The caller reports an exact constructor rejection reason.
            return null;
        }
    }

    /**
     * Returns the first declared method named copy with at least one parameter, made accessible;
     * inherited methods are not searched.
     */
    private static Method findCopyMethod(Class<?> type) {
        for (Method method : type.getDeclaredMethods()) {
            if ("copy".equals(method.getName()) && method.getParameterCount() > 0) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Invokes the no-argument accessor named component followed by the given number.
     */
    private static Object component(Object object, int component) {
        return Reflect.call(Reflect.findMethodExact(object.getClass(), "component" + component, 0), object);
    }

    /**
     * Validates before splitting. URL and emoji counts must match exactly, retained markers must
     * match RetainedNodeMarkers' expectations, and style tags must be well formed. Style-tag
     * alignment is used whenever the plan has a styled slot; otherwise anchors alone split the
     * text.
     */
    static List<String> alignTranslation(String translated, AlignmentPlan plan) {
        if (plan.groupIds.isEmpty()) throw reject(RejectionReason.NO_TRANSLATABLE_SEGMENTS);
        requireAnchorCounts(translated, plan.urls, RejectionReason.URL_COUNT);
        requireAnchorCounts(translated, plan.emojiAnchors, RejectionReason.EMOJI_COUNT);
        if (!RetainedNodeMarkers.matchesExpected(translated, plan.retainedMarkers)) {
            throw reject(RejectionReason.RETAINED_MARKER);
        }
        requireStyleMarkers(translated, plan);
        return plan.hasStyleMarkers() ? alignByStyleMarkers(translated, plan) : alignTokens(translated, plan);
    }

    /**
     * Visits every tag-like match in order, alternating between expecting <xN> and </xN>, with N
     * starting at 1 and rising after each close. With styleMarkers=2, "<x1>a</x1> b <x2>c</x2>"
     * passes, "<x2>c</x2>" fails at its first tag, and "<x1>a" ends as STYLE_CLOSE. When the plan
     * has no styled slots, any tag fails at once because next exceeds zero.
     */
    private static void requireStyleMarkers(String translated, AlignmentPlan plan) {
        // Styled spans must appear as exact <x1>...</x1> markers in order.
        Matcher markers = STYLE_PREFIX.matcher(translated);
        int next = 1;
        boolean opened = false;
        while (markers.find()) {
            RejectionReason openReason = opened ? RejectionReason.STYLE_CLOSE : RejectionReason.STYLE_OPEN;
            if (next > plan.styleMarkers) throw reject(openReason);
            String expected = (opened ? "</x" : "<x") + next + ">";
            if (!translated.startsWith(expected, markers.start())) throw reject(openReason);
            if (opened) next++;
            opened = !opened;
        }
        if (opened) throw reject(RejectionReason.STYLE_CLOSE);
        // Fewer tag pairs than styled slots counts as a missing opening tag.
        if (next <= plan.styleMarkers) throw reject(RejectionReason.STYLE_OPEN);
    }

    /**
     * Walks the plan tokens in source order with a cursor into the translation. Plain slots
     * collect in run until an anchor or styled slot is reached. The text between the cursor and
     * that token is then aligned over the run by paragraphs, and the text inside <xN>...</xN> goes
     * straight to the styled slot, trimmed. Slots that receive nothing stay empty strings.
     */
    private static List<String> alignByStyleMarkers(String translated, AlignmentPlan plan) {
        List<String> parts = new ArrayList<>(Collections.nCopies(plan.groupIds.size(), ""));
        List<Integer> run = new ArrayList<>();
        int cursor = 0;
        for (PlanToken token : plan.tokens) {
            if (token.anchor != null) {
                // Searching from the cursor forces anchors to appear in source order; their counts
                // were verified earlier.
                int offset = translated.indexOf(token.anchor, cursor);
                if (offset < 0) throw reject(RejectionReason.ANCHOR_ORDER);
                String beforeAnchor = itemPrefix(translated.substring(cursor, offset), token);
                assignRun(beforeAnchor, run, parts, plan);
                run.clear();
                cursor = offset + token.anchor.length();
                continue;
            }
            if (token.styleId > 0) {
                String opening = "<x" + token.styleId + ">";
                int start = translated.indexOf(opening, cursor);
                if (start < 0) throw reject(RejectionReason.STYLE_OPEN);
                // Text before the opening tag belongs to the plain slots collected since the
                // previous boundary.
                String untagged = itemPrefix(translated.substring(cursor, start), token);
                assignRun(untagged, run, parts, plan);
                run.clear();
                String closing = "</x" + token.styleId + ">";
                int end = translated.indexOf(closing, start + opening.length());
                if (end < 0) throw reject(RejectionReason.STYLE_CLOSE);
                String localized = translated.substring(start + opening.length(), end).trim();
                if (localized.isEmpty()) throw reject(RejectionReason.STYLE_EMPTY);
                parts.set(token.segIndex, localized);
                cursor = end + closing.length();
                continue;
            }
            run.add(token.segIndex);
        }
        // Whatever follows the last anchor or closing tag goes to the trailing run.
        assignRun(translated.substring(cursor), run, parts, plan);
        return parts;
    }

    /**
     * Aligns text over a run of slots. An empty run may only take whitespace, since words there
     * would have no slot. Slot indices are assigned consecutively and every styled or anchor token
     * clears the run, so the run covers exactly [first, last+1) and result index i maps to
     * run.get(i). Blank results are not written.
     */
    private static void assignRun(String text, List<Integer> run, List<String> parts, AlignmentPlan plan) {
        if (run.isEmpty()) {
            if (!text.trim().isEmpty()) throw reject(RejectionReason.UNASSIGNED_TEXT);
            return;
        }
        List<String> localized = alignInterval(text, plan, run.get(0), run.get(run.size() - 1) + 1);
        for (int index = 0; index < localized.size(); index++) {
            String part = localized.get(index);
            if (part != null && !part.trim().isEmpty()) parts.set(run.get(index), part);
        }
    }

    /**
     * Writes the non-blank entries of an interval result into the full parts list starting at
     * offset.
     */
    private static void copySpan(List<String> source, List<String> target, int offset) {
        for (int index = 0; index < source.size(); index++) {
            String part = source.get(index);
            if (part != null && !part.trim().isEmpty()) target.set(offset + index, part);
        }
    }

    private static void requireAnchorCounts(String translated, List<String> expected,
                                            RejectionReason reason) {
        // Each anchor must occur in the translation exactly as often as in the source.
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Duplicates are grouped, so a URL appearing twice in the source must appear twice in the
        // translation; the first mismatching anchor reports its counts.
        for (String item : expected) counts.merge(item, 1, Integer::sum);
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            int actual = countOccurrences(translated, entry.getKey());
            if (actual != entry.getValue()) {
                throw new Rejection(reason, entry.getValue(), actual);
            }
        }
    }

    /**
     * Used when no styled slot exists, and without any anchors it aligns the whole text over every
     * slot. Otherwise each anchor splits the text: its segIndex is the number of slots before it,
     * so the text before it covers [segmentStart, segIndex). For slots A and B around one URL,
     * "foo <url> bar" gives "foo " to slot 0 and " bar" to slot 1.
     */
    private static List<String> alignTokens(String translated, AlignmentPlan plan) {
        if (plan.urls.isEmpty() && plan.emojiAnchors.isEmpty() && plan.retainedMarkers.isEmpty()) {
            return alignInterval(translated, plan, 0, plan.groupIds.size());
        }
        List<String> parts = new ArrayList<>(Collections.nCopies(plan.groupIds.size(), ""));
        int cursor = 0;
        int segmentStart = 0;
        for (PlanToken token : plan.tokens) {
            if (token.anchor == null) continue;
            String anchor = token.anchor;
            int offset = translated.indexOf(anchor, cursor);
            if (offset < 0) throw reject(RejectionReason.ANCHOR_ORDER);
            int segmentEnd = token.segIndex;
            // Anchors delimit independently aligned intervals.
            String prefix = itemPrefix(translated.substring(cursor, offset), token);
            copySpan(alignInterval(prefix, plan, segmentStart, segmentEnd), parts, segmentStart);
            cursor = offset + anchor.length();
            segmentStart = segmentEnd;
        }
        String tail = translated.substring(cursor);
        copySpan(alignInterval(tail, plan, segmentStart, plan.groupIds.size()), parts, segmentStart);
        return parts;
    }

    /**
     * When the token opens a list item, drops the last non-blank line of the preceding text if
     * that line is only a list marker, keeping anything after it. "intro\n- " becomes "intro\n";
     * "intro\n-" is unchanged because the pattern needs whitespace after the bullet; empty text is
     * returned as is.
     */
    private static String itemPrefix(String text, PlanToken token) {
        if (!token.listPrefix) return text;
        int tailEnd = text.length();
        while (tailEnd > 0 && Character.isWhitespace(text.charAt(tailEnd - 1))) tailEnd--;
        // lastIndexOf returns -1 when there is no newline, making lineStart 0.
        int lineStart = text.lastIndexOf('\n', tailEnd - 1) + 1;
        if (!LIST_MARKER.matcher(text.substring(lineStart)).matches()) return text;
        int lineEnd = text.indexOf('\n', lineStart);
        String after = lineEnd < 0 ? "" : text.substring(lineEnd);
        return text.substring(0, lineStart) + after;
    }

    /**
     * Aligns a slot sub-range by passing views of the plan's parallel lists. On rejection it adds
     * diagnostics before rethrowing the same Rejection. Boundary and block positions from
     * alignSpanToParts are relative to start, so they are shifted to plan slot indices and
     * described by the BoundaryContexts around them.
     */
    private static List<String> alignInterval(String translated, AlignmentPlan plan,
                                              int start, int end) {
        try {
            return alignSpanToParts(translated, plan.groupIds.subList(start, end), plan.listPrefixesIn(start, end),
                    plan.lineBreakFlagsIn(start, end), plan.sourceLinesIn(start, end));
        } catch (Rejection rejection) {
            // Only boundaries strictly inside the interval have both a left and a right slot to
            // describe.
            if (rejection.reason == RejectionReason.SOURCE_BOUNDARY_AMBIGUOUS
                    && rejection.boundary + start > start
                    && rejection.boundary + start < end) {
                int boundary = rejection.boundary + start;
                BoundaryContext left = plan.boundaries.get(boundary - 1);
                BoundaryContext right = plan.boundaries.get(boundary);
                rejection.structure = " intervalSlots=" + (end - start) + " leftSlot=" + (boundary - 1)
                        + " rightSlot=" + boundary + left.describe("left") + right.describe("right")
                        + " sameContainerPath=" + left.samePath(right)
                        + " sameTextOccurrence=" + (left.event.node == right.event.node);
            } else if (rejection.reason == RejectionReason.LINE_COUNT
                    && rejection.blockStart >= 0 && rejection.blockEnd > rejection.blockStart) {
                int first = rejection.blockStart + start;
                int last = rejection.blockEnd + start - 1;
                if (first >= start && last < end) {
                    rejection.structure = " intervalSlots=" + (end - start)
                            + " runSlots=" + (last - first + 1)
                            + " firstSlot=" + first
                            + " lastSlot=" + last
                            + plan.boundaries.get(first).describe("first")
                            + plan.boundaries.get(last).describe("last");
                }
            }
            throw rejection;
        }
    }

    /**
     * Counts non-overlapping occurrences by jumping past each match; "aaaa" holds "aa" twice.
     */
    private static int countOccurrences(String haystack, String needle) {
        int count = 0;
        int offset = 0;
        while ((offset = haystack.indexOf(needle, offset)) >= 0) {
            count++;
            offset += needle.length();
        }
        return count;
    }

    /**
     * Maps one interval's text onto its slots by paragraphs. The text splits at blank lines into
     * trimmed non-blank chunks, and each chunk covers one run of slots, extended while a source
     * line break precedes the next slot. In a multi-slot run the chunk must hold the summed source
     * line count, and lines are handed out in order. Every slot needs a chunk and every chunk must
     * be used.
     */
    static List<String> alignSpanToParts(String translated, List<Integer> groupIds, List<Boolean> listPrefixes,
                                         List<Boolean> lineBreakBefore, List<Integer> sourceLines) {
        int size = groupIds.size();
        if (size == 0) {
            if (!translated.trim().isEmpty()) throw reject(RejectionReason.UNASSIGNED_TEXT);
            return new ArrayList<>();
        }
        List<String> chunks = translatableChunks(translated);
        List<String> parts = new ArrayList<>(Collections.nCopies(size, ""));
        int index = 0;
        int chunkIndex = 0;
        while (index < size) {
            if (chunkIndex >= chunks.size()) {
                throw new Rejection(RejectionReason.PARAGRAPH_MISSING, chunkIndex + 1, chunks.size());
            }
            // For groupIds [0,0,1], lineBreakBefore [false,true,false] and one source line each,
            // slots 0 and 1 share the first chunk, which must have two lines, and slot 2 takes the
            // second chunk.
            int groupEnd = index + 1;
            while (groupEnd < size) {
                // Slots joined by a source line break share one translated paragraph;
                // equal groups without one cannot be told apart.
                if (isLineBreakBefore(lineBreakBefore, groupEnd)) {
                    groupEnd++;
                    continue;
                }
                // Same group with no line break means two source values ran together in one
                // paragraph, so the translation cannot be split; the boundary is kept for
                // diagnostics.
                if (groupIds.get(groupEnd).equals(groupIds.get(groupEnd - 1))) {
                    Rejection ambiguous = reject(RejectionReason.SOURCE_BOUNDARY_AMBIGUOUS);
                    ambiguous.boundary = groupEnd;
                    throw ambiguous;
                }
                break;
            }
            int nextChunkIndex = chunkIndex + 1;
            String chunk = chunks.get(chunkIndex);
            if (groupEnd - index > 1) {
                // Limit -1 keeps empty lines so they are counted and then rejected as LINE_EMPTY.
                String[] lines = chunk.split("\n", -1);
                int expectedLines = 0;
                for (int expected = index; expected < groupEnd; expected++) {
                    expectedLines += sourceLines.get(expected);
                }
                if (lines.length != expectedLines) {
                    Rejection rejection = new Rejection(RejectionReason.LINE_COUNT, expectedLines, lines.length);
                    rejection.blockStart = index;
                    rejection.blockEnd = groupEnd;
                    throw rejection;
                }
                for (String line : lines) if (line.trim().isEmpty()) throw reject(RejectionReason.LINE_EMPTY);
                // Distribute the paragraph's lines over the slots by their source line counts.
                List<String> lineRange = Arrays.asList(lines);
                int lineOffset = 0;
                for (int paragraph = index; paragraph < groupEnd; paragraph++) {
                    int paragraphLines = sourceLines.get(paragraph);
                    String range = String.join("\n", lineRange.subList(lineOffset, lineOffset + paragraphLines));
                    parts.set(paragraph, isListPrefix(listPrefixes, paragraph) ? stripListMarker(range) : range);
                    lineOffset += paragraphLines;
                }
            } else {
                // A lone slot takes the whole chunk whatever its line count, minus a leading list
                // marker when it starts a list item.
                if (isListPrefix(listPrefixes, index)) chunk = stripListMarker(chunk);
                parts.set(index, chunk);
            }
            index = groupEnd;
            chunkIndex = nextChunkIndex;
        }
        // Leftover chunks mean the translation has more paragraphs than the source.
        if (chunkIndex != chunks.size()) {
            throw new Rejection(RejectionReason.PARAGRAPH_EXTRA, chunkIndex, chunks.size());
        }
        return parts;
    }

    /**
     * Absent or out-of-range flags read as false.
     */
    private static boolean isListPrefix(List<Boolean> values, int index) {
        return values != null && index < values.size() && Boolean.TRUE.equals(values.get(index));
    }

    /**
     * Same null and range handling as isListPrefix.
     */
    private static boolean isLineBreakBefore(List<Boolean> values, int index) {
        return values != null && index < values.size() && Boolean.TRUE.equals(values.get(index));
    }

    /**
     * Only the marker at the very start of the value is removed, since ^ anchors to the input
     * start; a value that is only a marker is rejected as LIST_ITEM_EMPTY.
     */
    private static String stripListMarker(String value) {
        if (value == null || value.isEmpty()) return value;
        String stripped = LIST_MARKER.matcher(value).replaceFirst("");
        if (stripped.trim().isEmpty()) throw reject(RejectionReason.LIST_ITEM_EMPTY);
        return stripped;
    }

    /**
     * The translation's paragraphs: BlankLines.split blocks, trimmed, with blank ones dropped.
     */
    private static List<String> translatableChunks(String translated) {
        List<String> result = new ArrayList<>();
        for (String block : BlankLines.split(translated).chunks) {
            String trimmed = block.trim();
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return result;
    }

    /**
     * One pass over the ContentTree events that makes a slot for each non-blank, non-URL text
     * chunk and records what lies between slots. separatorNewlines accumulates source line breaks
     * since the last slot, and forceNewGroup marks list boundaries that must start a new
     * paragraph. pendingListPrefix marks the next slot or anchor as the first thing in a list
     * item. The remaining counters only feed diagnostics.
     */
    private static AlignmentPlan buildPlan(ContentTree plan) {
        PlanWalk walk = new PlanWalk();
        ArrayDeque<Integer> listStack = new ArrayDeque<>();
        for (ContentTree.Event event : plan.events) {
            if (event.headingBreakBefore) {
                // A heading break counts as a source line break.
                walk.separatorNewlines++;
                walk.headingBreaks++;
            }
            switch (event.kind) {
                case LIST_START -> {
                    walk.listStarts++;
                    // Remembers the slot count when the list began so LIST_END can tell whether
                    // the list produced any slots.
                    listStack.push(walk.plan.groupIds.size());
                }
                case ITEM_START -> {
                    walk.itemStarts++;
                    walk.pendingListPrefix = true;
                    // A list item starts a new paragraph group unless nothing came before it.
                    if (!walk.plan.groupIds.isEmpty()) walk.forceNewGroup = true;
                    walk.separatorNewlines++;
                    walk.listLevel++;
                }
                case ITEM_END -> {
                    walk.pendingListPrefix = false;
                    walk.listLevel--;
                }
                case LIST_END -> {
                    walk.listEnds++;
                    // Text after the list belongs to a different translated paragraph.
                    if (walk.plan.groupIds.size() > listStack.pop()) walk.forceNewGroup = true;
                }
                case NODE -> {
                    ContentTree.Node node = event.node;
                    if (node.kind == ContentTree.Kind.TEXT) {
                        String source = node.text;
                        // continue moves on to the next event.
                        if (source == null) continue;
                        if (BlankLines.isBlank(source)) {
                            walk.whitespaceNodes++;
                            addSourceWhitespace(walk, source, 0, source.length());
                            continue; // Retained whitespace must never consume a translated part.
                        }
                        int leadingEnd = node.leadingEnd;
                        int trailingStart = node.trailingStart;
                        // Count source newlines in the leading whitespace and separators.
                        addSourceWhitespace(walk, source, 0, leadingEnd);
                        for (int index = 0; index < node.chunks.size(); index++) {
                            if (index > 0) {
                                String separator = node.separators.get(index - 1);
                                addSourceWhitespace(walk, separator, 0, separator.length());
                            }
                            String chunk = node.chunks.get(index);
                            if (BlankLines.isBlank(chunk)) {
                                addSourceWhitespace(walk, chunk, 0, chunk.length());
                            } else if (TextExtractor.isUrlLike(chunk)) {
                                walk.gapKinds[ContentTree.Kind.URL.ordinal()]++;
                                recordGapType(walk, node);
                                addUrlToken(walk, chunk.trim());
                            } else {
                                // Each styled chunk gets the next style id, which is the N of the
                                // <xN> tag expected around its translation.
                                int styleId = event.styled ? ++walk.plan.styleMarkers : 0;
                                addSegment(walk, event, node.chunkLineCounts.get(index), styleId);
                            }
                        }
                        addSourceWhitespace(walk, source, trailingStart, source.length());
                    } else {
                        walk.gapKinds[node.kind.ordinal()]++;
                        recordGapType(walk, node);
                        switch (node.kind) {
                            // Code, inline code and opaque nodes appear in the translation as
                            // their retained marker, which also acts as an anchor.
                            case INLINE_CODE, OPAQUE, CODE_BLOCK -> {
                                walk.plan.retainedMarkers.add(event.retainedMarker);
                                addAnchor(walk, event.retainedMarker);
                            }
                            case URL -> addUrlToken(walk, node.text);
                            case EMOJI -> addEmojiToken(walk, node.text);
                            case BREAK -> walk.separatorNewlines++;
                            // Other kinds under NODE are not leaves the plan handles, so planning
                            // stops with an exception rather than a Rejection.
                            default -> throw new IllegalStateException("Non-leaf content event");
                        }
                    }
                }
                default -> throw new IllegalStateException("Unknown structure event");
            }
        }
        return walk.plan;
    }

    /**
     * Keeps up to four distinct class names of non-text gap nodes for diagnostics; more only set
     * the truncated flag.
     */
    private static void recordGapType(PlanWalk walk, ContentTree.Node node) {
        if (node.original == null) return;
        String type = node.original.getClass().getName();
        if (walk.gapTypes.contains(type)) return;
        if (walk.gapTypes.size() < 4) walk.gapTypes.add(type);
        else walk.gapTypesTruncated = true;
    }

    private static void addEmojiToken(PlanWalk walk, String emoji) {
        walk.plan.emojiAnchors.add(emoji);
        addAnchor(walk, emoji);
    }

    private static void addUrlToken(PlanWalk walk, String url) {
        walk.plan.urls.add(url);
        addAnchor(walk, url);
    }

    /**
     * An anchor's segIndex is the number of slots before it, which alignTokens uses as the end of
     * the preceding interval. It takes over a pending list prefix, so the item marker is stripped
     * before the anchor rather than from a later slot.
     */
    private static void addAnchor(PlanWalk walk, String anchor) {
        walk.plan.tokens.add(new PlanToken(anchor, walk.plan.groupIds.size(), walk.pendingListPrefix));
        walk.pendingListPrefix = false;
    }

    /**
     * Adds one slot and decides how it joins the previous one. One newline keeps the group and
     * sets lineBreakBefore; two or more bump the group with the flag false. A forced break with
     * fewer than two newlines bumps the group and sets the flag. Zero newlines without force keep
     * the group with the flag false, which alignSpanToParts rejects as ambiguous.
     */
    private static void addSegment(PlanWalk walk, ContentTree.Event event, int sourceLines, int styleId) {
        PlanToken token = new PlanToken(walk.plan.groupIds.size(), styleId, walk.pendingListPrefix);
        walk.plan.tokens.add(token);
        walk.plan.listPrefixes.add(token.listPrefix);
        walk.pendingListPrefix = false;
        // Capture the structural gap before this source value.
        walk.plan.boundaries.add(new BoundaryContext(event, walk, sourceLines));
        boolean forced = walk.separatorNewlines < 2 && (walk.forceNewGroup || walk.separatorNewlines == 1);
        if (walk.forceNewGroup) {
            walk.group++;
            walk.forceNewGroup = false;
        } else if (!walk.plan.groupIds.isEmpty() && walk.separatorNewlines >= 2) {
            walk.group++;
        }
        walk.plan.groupIds.add(walk.group);
        walk.plan.lineBreakBefore.add(forced);
        walk.plan.sourceLineCounts.add(sourceLines);
        // The gap counters reset so the next slot records only what lies between it and this one.
        walk.separatorNewlines = 0;
        walk.headingBreaks = 0;
        Arrays.fill(walk.gapKinds, 0);
        walk.whitespaceNodes = 0;
        walk.itemStarts = 0;
        walk.listStarts = 0;
        walk.listEnds = 0;
        walk.gapTypes.clear();
        walk.gapTypesTruncated = false;
    }

    /**
     * Counts '\n' characters in source between start and end.
     */
    private static void addSourceWhitespace(PlanWalk walk, String source, int start, int end) {
        for (int index = start; index < end; index++) {
            if (source.charAt(index) == '\n') walk.separatorNewlines++;
        }
    }

    /**
     * A Rejection without counts; -1 marks expected and actual as not applicable.
     */
    private static Rejection reject(RejectionReason reason) {
        return new Rejection(reason, -1, -1);
    }

    /**
     * Unchecked exception used to abort a replacement; replacePlanned catches and logs it.
     * boundary, blockStart and blockEnd are set by alignSpanToParts relative to its interval, and
     * structure holds diagnostic text that alignInterval appends for the log line.
     */
    static final class Rejection extends RuntimeException {
        final RejectionReason reason;
        final int expected;
        final int actual;
        int boundary = -1;
        int blockStart = -1;
        int blockEnd = -1;
        String structure = "";

        Rejection(RejectionReason reason, int expected, int actual) {
            super(reason.name());
            this.reason = reason;
            this.expected = expected;
            this.actual = actual;
        }
    }

    /**
     * Each name is both the exception message and the reason written to the log.
     */
    enum RejectionReason {
        INVALID_INPUT, NO_TRANSLATABLE_SEGMENTS, SEGMENT_MARKER, EMPTY_TRANSLATION,
        URL_COUNT, EMOJI_COUNT, RETAINED_MARKER, ANCHOR_ORDER, STYLE_OPEN, STYLE_CLOSE,
        STYLE_EMPTY, UNASSIGNED_TEXT, PARAGRAPH_MISSING, PARAGRAPH_EXTRA,
        SOURCE_BOUNDARY_AMBIGUOUS, LINE_COUNT, LINE_EMPTY, LIST_ITEM_EMPTY,
        PART_COUNT, RETAINED_STRUCTURE_CHANGED, TEXT_CONSTRUCTOR,
        CONTAINER_CONSTRUCTOR, CONSUMPTION_COUNT
    }

    /**
     * Result of buildPlan. groupIds, listPrefixes, lineBreakBefore, sourceLineCounts and
     * boundaries are parallel lists with one entry per slot. tokens holds slots and anchors in
     * source order, and urls, emojiAnchors and retainedMarkers feed the count checks. styleMarkers
     * is the number of styled slots.
     */
    static final class AlignmentPlan {
        int styleMarkers;
        final List<Integer> groupIds = new ArrayList<>();
        final List<Boolean> listPrefixes = new ArrayList<>();
        final List<Boolean> lineBreakBefore = new ArrayList<>();
        final List<Integer> sourceLineCounts = new ArrayList<>();
        final List<BoundaryContext> boundaries = new ArrayList<>();
        final List<String> urls = new ArrayList<>();
        final List<String> retainedMarkers = new ArrayList<>();
        final List<String> emojiAnchors = new ArrayList<>();
        final List<PlanToken> tokens = new ArrayList<>();

        boolean hasStyleMarkers() {
            return styleMarkers > 0;
        }

        /**
         * These range methods return subList views covering slots [start, end), not copies.
         */
        List<Boolean> lineBreakFlagsIn(int start, int end) {
            return lineBreakBefore.subList(start, end);
        }

        List<Integer> sourceLinesIn(int start, int end) {
            return sourceLineCounts.subList(start, end);
        }

        List<Boolean> listPrefixesIn(int start, int end) {
            return listPrefixes.subList(start, end);
        }
    }

    /**
     * Mutable state of one buildPlan pass; the diagnostic counters, all but listLevel, reset after
     * each slot.
     */
    private static final class PlanWalk {
        final AlignmentPlan plan = new AlignmentPlan();
        int group;
        int separatorNewlines;
        boolean forceNewGroup;
        boolean pendingListPrefix;
        int headingBreaks;
        int listLevel;
        int whitespaceNodes;
        int itemStarts;
        int listStarts;
        int listEnds;
        final int[] gapKinds = new int[ContentTree.Kind.values().length];
        final Set<String> gapTypes = new LinkedHashSet<>();
        boolean gapTypesTruncated;
    }

    /**
     * Either an anchor (anchor set, segIndex = slots before it, styleId 0) or a slot (anchor null,
     * segIndex = its own slot, styleId above 0 when styled).
     */
    static final class PlanToken {
        final String anchor;
        final int segIndex;
        final int styleId;
        final boolean listPrefix;

        PlanToken(String anchor, int segIndex, boolean listPrefix) {
            this.anchor = anchor;
            this.segIndex = segIndex;
            styleId = 0;
            this.listPrefix = listPrefix;
        }

        PlanToken(int segIndex, int styleId, boolean listPrefix) {
            anchor = null;
            this.segIndex = segIndex;
            this.styleId = styleId;
            this.listPrefix = listPrefix;
        }
    }

    /**
     * Snapshot of the gap before a slot, taken in addSegment and used only to describe rejections.
     * sourceLf excludes heading breaks, which separatorNewlines also counts.
     */
    private static final class BoundaryContext {
        final ContentTree.Event event;
        final int sourceLf;
        final int headingBreaks;
        final int sourceLines;
        final int listDepth;
        final int[] gapKinds;
        final int whitespaceNodes;
        final int itemStarts;
        final int listStarts;
        final int listEnds;
        final List<String> gapTypes;
        final boolean gapTypesTruncated;

        BoundaryContext(ContentTree.Event event, PlanWalk walk, int sourceLines) {
            this.event = event;
            sourceLf = walk.separatorNewlines - walk.headingBreaks;
            headingBreaks = walk.headingBreaks;
            this.sourceLines = sourceLines;
            listDepth = walk.listLevel;
            gapKinds = walk.gapKinds.clone();
            whitespaceNodes = walk.whitespaceNodes;
            itemStarts = walk.itemStarts;
            listStarts = walk.listStarts;
            listEnds = walk.listEnds;
            gapTypes = new ArrayList<>(walk.gapTypes);
            gapTypesTruncated = walk.gapTypesTruncated;
        }

        /**
         * Two slots share a path when their events list equal container sequences.
         */
        boolean samePath(BoundaryContext other) {
            return event.containers.equals(other.event.containers);
        }

        /**
         * Formats the snapshot as space-separated key=value pairs whose keys start with side, for
         * the rejection log.
         */
        String describe(String side) {
            List<String> path = new ArrayList<>();
            for (ContentTree.Node container : event.containers) {
                path.add(container.semantic == null ? "UNKNOWN_CONTAINER" : container.semantic);
            }
            return " " + side + "Type=" + event.node.original.getClass().getName()
                    + " " + side + "Path=" + (path.isEmpty() ? "ROOT" : String.join("/", path))
                    + " " + side + "Styled=" + event.styled
                    + " " + side + "ListDepth=" + listDepth
                    + " " + side + "SourceLines=" + sourceLines
                    + " " + side + "SourceLfBefore=" + sourceLf
                    + " " + side + "GapHeadingBreaks=" + headingBreaks
                    + " " + side + "GapWhitespaceNodes=" + whitespaceNodes
                    + " " + side + "GapInlineCode=" + gapKinds[ContentTree.Kind.INLINE_CODE.ordinal()]
                    + " " + side + "GapOpaque=" + gapKinds[ContentTree.Kind.OPAQUE.ordinal()]
                    + " " + side + "GapCodeBlocks=" + gapKinds[ContentTree.Kind.CODE_BLOCK.ordinal()]
                    + " " + side + "GapUrls=" + gapKinds[ContentTree.Kind.URL.ordinal()]
                    + " " + side + "GapEmoji=" + gapKinds[ContentTree.Kind.EMOJI.ordinal()]
                    + " " + side + "GapBreaks=" + gapKinds[ContentTree.Kind.BREAK.ordinal()]
                    + " " + side + "GapListStarts=" + listStarts
                    + " " + side + "GapItemStarts=" + itemStarts
                    + " " + side + "GapListEnds=" + listEnds
                    + " " + side + "GapTypes=" + (gapTypes.isEmpty() ? "NONE" : String.join(",", gapTypes))
                    + " " + side + "GapTypesTruncated=" + gapTypesTruncated;
        }
    }

    /**
     * Shared cursor over the aligned parts during rebuild; next is the index of the next unused
     * part and, at the end, the number consumed.
     */
    private static final class Replacement {
        final List<String> parts;
        int next;

        Replacement(List<String> parts) {
            this.parts = parts;
        }
    }
}
