/*
 * Compiles raw content lists, whose elements are identified by their semantic class name, into a
 * tree of Kind-tagged Nodes, then flattens that tree into the Event list a caller walks in
 * document order. Compiler recurses through nested lists and container nodes while enforcing
 * depth, size and cycle limits. Emitter then walks the finished root once, tracking open
 * containers, styling, line separation and heading changes, and gives retained nodes numbered
 * markers. Each TEXT node is split into blank-line-separated chunks, and the tree's segmentCount
 * is the number of translatable chunks across all emitted text nodes.
 */
package io.github.alrovia.discordautotranslate.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Compiles a list of content nodes into an immutable tree and a flat event stream,
 * rejecting structures that are too deep, too large or cyclic.
 */
public final class ContentTree {
    /**
     * Limits checked by Compiler.enter. MAX_OCCURRENCES caps every value visited, including nulls
     * and repeated references. MAX_DEPTH caps container nesting, while bare nested lists do not
     * raise depth.
     */
    private static final int MAX_OCCURRENCES = 8_192;
    private static final int MAX_DEPTH = 12;

    public enum Kind {
        SEQUENCE,
        CONTAINER,
        LIST,
        TEXT,
        URL,
        EMOJI,
        INLINE_CODE,
        CODE_BLOCK,
        BREAK,
        OPAQUE
    }

    public enum EventKind {
        NODE,
        LIST_START,
        ITEM_START,
        ITEM_END,
        LIST_END
    }

    /**
     * CONTAINER, LIST and URL nodes keep the SEQUENCE compiled from their child list in
     * sourceSequence. CONTAINER and LIST share that sequence's children, while URL exposes none.
     * Only TEXT nodes get chunks and a nonzero segmentCount.
     */
    public final static class Node {
        public final Object original;
        public final Kind kind;
        public final String semantic;
        public final String text;
        public final List<Node> children;
        public final int segmentCount;
        public final int leadingEnd;
        public final int trailingStart;
        public final List<String> chunks;
        public final List<String> separators;
        public final List<Boolean> translatable;
        public final List<Integer> chunkLineCounts;
        private final Node sourceSequence;

        private Node(Object original, Kind kind, String semantic, String text,
                     List<Node> children) {
            this(original, kind, semantic, text, children, null);
        }

        private Node(Object original, Kind kind, String semantic, String text,
                     List<Node> children, Node sourceSequence) {
            this.sourceSequence = sourceSequence;
            this.original = original;
            this.kind = kind;
            this.semantic = semantic;
            this.text = text;
            // The children argument is used only for SEQUENCE. CONTAINER and LIST take
            // sourceSequence's list, so sourceSequence must be non-null for them.
            this.children = kind == Kind.SEQUENCE
                    ? Collections.unmodifiableList(new ArrayList<>(children))
                    : (kind == Kind.CONTAINER || kind == Kind.LIST
                    ? sourceSequence.children
                    : Collections.emptyList());
            // Both bounds stay 0 for non-text nodes and for a TEXT node with null text, which
            // leaves that node's middle empty.
            this.leadingEnd = kind == Kind.TEXT && text != null
                    ? TextExtractor.leadingWhitespace(text) : 0;
            this.trailingStart = kind == Kind.TEXT && text != null
                    ? TextExtractor.trailingWhitespaceStart(text) : 0;
            if (kind != Kind.TEXT) {
                this.chunks = Collections.emptyList();
                this.separators = Collections.emptyList();
                this.translatable = Collections.emptyList();
                this.chunkLineCounts = Collections.emptyList();
                this.segmentCount = 0;
                return;
            }
            // Only the text between the leading and trailing whitespace is split into chunks. When
            // nothing lies between the bounds, an empty middle is split instead.
            String middle = leadingEnd < trailingStart
                    ? text.substring(leadingEnd, trailingStart) : "";
            BlankLines.Split split = BlankLines.split(middle);
            List<String> stableChunks =
                    Collections.unmodifiableList(new ArrayList<>(split.chunks));
            this.chunks = stableChunks;
            this.separators =
                    Collections.unmodifiableList(new ArrayList<>(split.separators));
            List<Boolean> translatableChunks = new ArrayList<>();
            List<Integer> lineCounts = new ArrayList<>();
            int translatable = 0;
            // Line count is newlines plus one, so "a\nb" gives 2. A chunk is a segment only if it
            // is neither blank nor URL-like, so a node whose only chunk is a bare link has
            // segmentCount 0.
            for (String chunk : stableChunks) {
                int count = 1;
                for (int index = 0; index < chunk.length(); index++) {
                    if (chunk.charAt(index) == '\n') count++;
                }
                lineCounts.add(count);
                boolean candidate = !BlankLines.isBlank(chunk)
                        && !TextExtractor.isUrlLike(chunk);
                translatableChunks.add(candidate);
                if (candidate) translatable++;
            }
            this.translatable = Collections.unmodifiableList(translatableChunks);
            this.chunkLineCounts = Collections.unmodifiableList(lineCounts);
            this.segmentCount = translatable;
        }
    }

    /**
     * containers is copied because Emitter pushes and pops one shared list during the walk.
     * retainedMarker is set only on NODE events for inline code, code blocks and opaque nodes.
     */
    public final static class Event {
        public final EventKind kind;
        public final Node node;
        public final boolean styled;
        public final List<Node> containers;
        public final boolean headingBreakBefore;
        public final String retainedMarker;

        private Event(EventKind kind, Node node, boolean styled,
                      List<Node> containers, boolean headingBreakBefore,
                      String retainedMarker) {
            this.kind = kind;
            this.node = node;
            this.styled = styled;
            this.containers = Collections.unmodifiableList(new ArrayList<>(containers));
            this.headingBreakBefore = headingBreakBefore;
            this.retainedMarker = retainedMarker;
        }
    }

    public final Node root;
    public final List<Event> events;
    public final int segmentCount;

    /**
     * Events are emitted once, here. segmentCount sums NODE events only, so structure events, URL
     * nodes and retained nodes add nothing.
     */
    private ContentTree(Node root) {
        this.root = root;
        Emitter emitter = new Emitter();
        emitter.emit(root, false, new ArrayList<>());
        this.events = Collections.unmodifiableList(emitter.output);
        int count = 0;
        for (Event event : events) {
            if (event.kind == EventKind.NODE) count += event.node.segmentCount;
        }
        this.segmentCount = count;
    }

    /**
     * Returns null for null input and for any IllegalStateException. That covers the Compiler
     * limits, a container without a child list, and a reserved marker found in source text while
     * the constructor emits.
     */
    public static ContentTree compile(List<?> raw) {
        if (raw == null) return null;
        try {
            return new ContentTree(new Compiler().sequence(raw, 0));
        } catch (IllegalStateException invalid) {
            return null;
        }
    }

    /**
     * Checks by identity that each source list still has the same size and holds the same objects
     * in the same order as when compiled. Non-sequence nodes defer to their source sequence, and
     * plain leaves always match.
     */
    public static boolean retainedStructureMatches(Node node) {
        if (node.kind != Kind.SEQUENCE) {
            if (node.sourceSequence != null) {
                return retainedStructureMatches(node.sourceSequence);
            }
            return true;
        }
        // SEQUENCE nodes are built only in Compiler.sequence from a List, so this cast holds.
        List<?> source = (List<?>) node.original;
        if (source.size() != node.children.size()) return false;
        for (int index = 0; index < node.children.size(); index++) {
            Node child = node.children.get(index);
            if (source.get(index) != child.original
                    || !retainedStructureMatches(child)) {
                return false;
            }
        }
        return true;
    }

    private static final class Compiler {
        /**
         * Identity set of the values on the current recursion path. Entries are removed on the way
         * back out, so a shared object reached through siblings is allowed, but a value found
         * inside itself is a cycle.
         */
        private final IdentityHashMap<Object, Boolean> path = new IdentityHashMap<>();
        private int occurrences;

        /**
         * Rejects when depth exceeds 12, when 64 values are already on the path, when the visit
         * count passes 8192, or when value is already on the path. The count rises on every call
         * that passes the first two checks, even if the call then fails.
         */
        private void enter(Object value, int depth) {
            if (depth > MAX_DEPTH || path.size() >= 64
                    || ++occurrences > MAX_OCCURRENCES
                    || path.put(value, Boolean.TRUE) != null) {
                throw new IllegalStateException("Invalid content structure");
            }
        }

        private Node sequence(List<?> source, int depth) {
            enter(source, depth);
            try {
                List<Node> children = new ArrayList<>();
                // The finally below removes this list from the path even when a child throws.
                for (Object child : source) children.add(read(child, depth));
                return new Node(source, Kind.SEQUENCE, null, null, children);
            } finally {
                path.remove(source);
            }
        }

        private Node read(Object value, int depth) {
            // Nested lists recurse at the same depth, and only container content adds a level.
            // MAX_DEPTH therefore counts containers, and the 64-entry path limit bounds bare list
            // nesting.
            if (value instanceof List) return sequence((List<?>) value, depth);
            // Null entries become OPAQUE leaves with a null original. They count toward the visit
            // limit but never enter the path, and Emitter emits no event for them.
            if (value == null) {
                occurrences++;
                if (occurrences > MAX_OCCURRENCES) {
                    throw new IllegalStateException("Invalid content structure");
                }
                return leaf(null, Kind.OPAQUE, null, null);
            }
            enter(value, depth);
            try {
                // Checks run in a fixed order: text, inline code, code block, line breaks, the
                // emoji probe, then lists and text containers. Anything left over is OPAQUE.
                String type = HookConfiguration.semanticTypeName(value.getClass());
                if ("TextContentNode".equals(type)) {
                    return leaf(value, Kind.TEXT, type, Reflect.callString(value, "getContent"));
                }
                if ("InlineCodeContentNode".equals(type)) {
                    return leaf(value, Kind.INLINE_CODE, type, null);
                }
                if ("CodeBlockContentNode".equals(type)) {
                    return leaf(value, Kind.CODE_BLOCK, type, null);
                }
                if ("NewLineContentNode".equals(type) || "LineBreakContentNode".equals(type)) {
                    return leaf(value, Kind.BREAK, type, null);
                }
                String emoji = TextExtractor.nodeEmojiText(value);
                if (emoji != null) return leaf(value, Kind.EMOJI, type, emoji);
                boolean list = "BulletListContentNode".equals(type);
                // Bullet lists read getItems and other text containers read getContent. A result
                // that is not a List rejects the whole tree.
                if (list || TextExtractor.isTextContainer(type)) {
                    Object content = Reflect.callMember(
                            value, list ? "getItems" : "getContent");
                    if (!(content instanceof List)) {
                        throw new IllegalStateException("Invalid content children");
                    }
                    Node nested = sequence((List<?>) content, depth + 1);
                    // A link whose concatenated text, trimmed, is URL-like becomes a URL node with
                    // that text and no children. Any other link stays a plain container.
                    if ("LinkContentNode".equals(type)) {
                        StringBuilder link = new StringBuilder();
                        appendText(nested, link);
                        String url = link.toString().trim();
                        if (TextExtractor.isUrlLike(url)) {
                            return new Node(value, Kind.URL, type, url,
                                    Collections.emptyList(), nested);
                        }
                    }
                    return new Node(value, list ? Kind.LIST : Kind.CONTAINER, type, null,
                            nested.children, nested);
                }
                return leaf(value, Kind.OPAQUE, type, null);
            } finally {
                path.remove(value);
            }
        }
    }

    private static Node leaf(Object original, Kind kind, String semantic, String text) {
        return new Node(original, kind, semantic, text, Collections.emptyList());
    }

    /**
     * Collects TEXT in order through sequences and containers only; lists, emoji, URLs and other
     * leaves add nothing.
     */
    private static void appendText(Node node, StringBuilder output) {
        if (node.kind == Kind.TEXT && node.text != null) {
            output.append(node.text);
            return;
        }
        if (node.kind != Kind.CONTAINER && node.kind != Kind.SEQUENCE) return;
        for (Node child : node.children) appendText(child, output);
    }

    /**
     * State carried across the whole walk. retainedSequence numbers the markers, and hasContent
     * records whether non-blank content was emitted. separated records whether a newline, item
     * start or break has occurred since that content, and previousHeading records the heading that
     * content lay in.
     */
    private static final class Emitter {
        final List<Event> output = new ArrayList<>();
        int retainedSequence;
        boolean hasContent;
        boolean separated;
        Node previousHeading;

        /**
         * Sequences are transparent. A container is pushed onto containers while its children
         * emit, and it turns styling on for them if it is a marked text container. A list brackets
         * each item with ITEM_START and ITEM_END inside LIST_START and LIST_END.
         */
        void emit(Node node, boolean styled, List<Node> containers) {
            if (node.kind == Kind.SEQUENCE) {
                for (Node child : node.children) emit(child, styled, containers);
                return;
            }
            if (node.kind == Kind.CONTAINER) {
                boolean nextStyled = styled
                        || TextExtractor.isMarkedTextContainer(node.semantic);
                containers.add(node);
                for (Node child : node.children) {
                    emit(child, nextStyled, containers);
                }
                containers.remove(containers.size() - 1);
                return;
            }
            if (node.kind == Kind.LIST) {
                add(EventKind.LIST_START, node, styled, containers);
                containers.add(node);
                for (Node item : node.children) {
                    add(EventKind.ITEM_START, item, styled, containers);
                    emit(item, styled, containers);
                    add(EventKind.ITEM_END, item, styled, containers);
                }
                containers.remove(containers.size() - 1);
                add(EventKind.LIST_END, node, styled, containers);
                return;
            }
            // Leaves with a null original, compiled from null entries, produce no event.
            if (node.original != null) add(EventKind.NODE, node, styled, containers);
        }

        private void add(EventKind kind, Node node, boolean styled,
                         List<Node> containers) {
            Node heading = null;
            // The last match on the stack is the innermost heading container; outside any heading
            // this stays null.
            for (Node container : containers) {
                if ("HeadingContentNode".equals(container.semantic)) heading = container;
            }
            boolean headingBreak = false;
            // Item starts and break nodes count as a line separation and never set a heading break
            // themselves.
            if (kind == EventKind.ITEM_START
                    || (kind == EventKind.NODE && node.kind == Kind.BREAK)) {
                separated = true;
            } else if (kind == EventKind.NODE) {
                // Blank or null text is not content. It only adds a separation when it contains a
                // newline, and it leaves hasContent and previousHeading unchanged.
                boolean blankText = node.kind == Kind.TEXT
                        && (node.text == null || BlankLines.isBlank(node.text));
                if (blankText) {
                    if (node.text != null) {
                        separated |= contains(node.text, 0, node.text.length());
                    }
                } else {
                    boolean separatedBefore = node.kind == Kind.TEXT
                            && contains(node.text, 0, node.leadingEnd);
                    // A heading break is flagged when earlier content exists, the heading context
                    // changed (entered, left or switched), and no newline came in between, either
                    // pending or in this text's leading whitespace. For example, heading text
                    // followed directly by body text outside the heading flags the body text.
                    headingBreak = hasContent && heading != previousHeading
                            && (heading != null || previousHeading != null)
                            && !separated && !separatedBefore;
                    hasContent = true;
                    previousHeading = heading;
                    // After content, separated resets to whether this text's trailing whitespace
                    // holds a newline; non-text content always clears it.
                    separated = node.kind == Kind.TEXT
                            && contains(node.text, node.trailingStart, node.text.length());
                }
            }
            // Inline code, code blocks and opaque nodes are replaced by numbered <keepN/> markers.
            boolean retained = node.kind == Kind.INLINE_CODE
                    || node.kind == Kind.OPAQUE || node.kind == Kind.CODE_BLOCK;
            // The counter is shared across the tree and advances only on NODE events, so markers
            // run <keep1/>, <keep2/> and so on in event order.
            String marker = kind == EventKind.NODE && retained
                    ? "<keep" + (++retainedSequence) + "/>" : null;
            // Text that already carries the reserved marker prefix aborts construction, which
            // compile turns into null, so source text cannot be mistaken for a generated marker.
            if (kind == EventKind.NODE && RetainedNodeMarkers.hasReservedPrefix(node.text)) {
                throw new IllegalStateException("Reserved retained-node marker in source");
            }
            output.add(new Event(kind, node, styled, containers, headingBreak, marker));
        }

        /**
         * Scans the half-open range [start, end) for a newline; an empty range gives false.
         */
        private static boolean contains(String value, int start, int end) {
            for (int index = start; index < end; index++) {
                if (value.charAt(index) == '\n') return true;
            }
            return false;
        }
    }
}
