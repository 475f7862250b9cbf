/*
 * Turns a message content object into the single request string sent for translation. extract
 * chooses a path by the semantic type from HookConfiguration. Plain text is used as it is, while
 * annotated text is compiled into a ContentTree and walked by extractTree. extractTree copies text
 * nodes, wraps translatable chunks of styled text in numbered <xN> tags, pads URLs and emoji with
 * spaces, and writes retained-node markers for code and opaque nodes. Its Result holds the text,
 * node counts and the tree. Helpers classify container roles, measure whitespace edges and list
 * node types for diagnostics.
 */
package io.github.alrovia.discordautotranslate.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Extracts the whole message as one text request with deterministic retained-node placeholders.
 *
 * @noinspection checkstyle:LineLength, checkstyle:JavadocParagraph
 */
public final class TextExtractor {
    public static final class Result {
        public final String text;

        public final int segmentCount;

        public final int textNodeCount;

        public final int opaqueNodeCount;

        public final ContentTree tree;

        Result(
                final String text,
                final int segmentCount,
                final int textNodeCount,
                final int opaqueNodeCount,
                final ContentTree tree) {
            this.text = text;
            this.segmentCount = segmentCount;
            this.textNodeCount = textNodeCount;
            this.opaqueNodeCount = opaqueNodeCount;
            this.tree = tree;
        }
    }

    /**
     * Returned for supported content that has nothing to translate; its tree is null.
     */
    private static final Result EMPTY = new Result("", 0, 0, 0, null);

    private static final Pattern URL_LIKE =
            Pattern.compile("\\A(https?://|www\\.)\\S+\\z|\\A\\S+\\.[A-Za-z]{2,}(:\\d+)?(/\\S*)?\\z");

    private TextExtractor() {}

    /** True for a bare link or domain-like term that is better kept verbatim. */
    public static boolean isUrlLike(final String text) {
        if (text == null) {
            return false;
        }
        // The text is trimmed first, so surrounding whitespace does not stop a match.
        String value = text.trim();
        if (value.isEmpty()) {
            return false;
        }
        return URL_LIKE.matcher(value).matches();
    }

    /**
     * The Unicode character a native emoji node carries. Custom emoji return their alt text when available; otherwise
     * {@code null}.
     */
    public static String nodeEmojiText(final Object node) {
        // node must be non-null. Unmapped classes and other roles give null.
        String semantic = HookConfiguration.semanticTypeName(node.getClass());
        if (semantic == null) {
            return null;
        } else if (semantic.equals("UnicodeEmojiContentNode")) {
            String emoji = Reflect.callString(node, "getEmojiAnchor");
            return emoji != null && !emoji.isEmpty() ? emoji : null;
        } else if (semantic.equals("CustomEmojiContentNode")) {
            String alt = Reflect.callString(node, "getAlt");
            if (alt != null && !alt.isEmpty()) {
                return alt;
            }
            return null;
        }
        return null;
    }

    /**
     * Comma-separated class names of the content object and the tree's original nodes, each paired with its semantic
     * role (or {@code UNMAPPED}), for diagnostics.
     */
    public static String typeSummary(final Object content, final Result linkage) {
        List<String> types = new ArrayList<>();
        if (content != null) {
            appendType(content, types);
        }
        if (linkage != null && linkage.tree != null) {
            for (ContentTree.Event event : linkage.tree.events) {
                // The size is checked before each append, and the content entry counts too, so the
                // list never holds more than 24 entries.
                if (types.size() >= 24) {
                    break;
                } else if (event.node.original != null) {
                    appendType(event.node.original, types);
                }
            }
        }
        return types.isEmpty() ? "empty" : String.join(",", types);
    }

    private static void appendType(final Object node, final List<String> types) {
        String semantic = HookConfiguration.semanticTypeName(node.getClass());
        // Each entry has the form "class=Role". Duplicates are skipped, so repeated node classes
        // appear once.
        String entry = node.getClass().getName() + "=" + (semantic == null ? "UNMAPPED" : semantic);
        if (!types.contains(entry)) {
            types.add(entry);
        }
    }

    /** Extract a message directly from its content object. */
    public static Result extract(final Object content) {
        // null means the content cannot be extracted. EMPTY means it is supported but has no text.
        if (content == null) {
            return null;
        }
        String semantic = HookConfiguration.semanticTypeName(content.getClass());
        if (semantic == null) {
            return null;
        } else if ("PrimitiveStructurableText".equals(semantic)) {
            String text = Reflect.callString(content, "getContent");
            if (text == null) {
                return EMPTY;
            } else if (RetainedNodeMarkers.hasReservedPrefix(text)) {
                return null;
            }
            // Non-empty text counts as one segment and one text node; empty text counts as zero.
            // No tree is kept.
            return new Result(text, text.isEmpty() ? 0 : 1, text.isEmpty() ? 0 : 1, 0, null);
        } else if ("AnnotatedStructurableText".equals(semantic)) {
            Object children = Reflect.callMember(content, "getContent");
            // Children that are not a List give EMPTY rather than null.
            if (!(children instanceof List<?>)) {
                return EMPTY;
            }
            ContentTree tree = ContentTree.compile((List<?>) children);
            return tree == null ? null : extractTree(tree);
        }
        return null;
    }

    /** Container structures whose whole sub-tree translates as one prose context. */
    public static boolean isTextContainer(final String role) {
        if (role == null) {
            return false;
        }
        return switch (role) {
            case "ParagraphContentNode",
                    "LHeadingContentNode",
                    "StrongContentNode",
                    "EmphasisContentNode",
                    "StrikethroughContentNode",
                    "UnderlineContentNode",
                    "SpoilerContentNode",
                    "HeadingContentNode",
                    "SubtextContentNode",
                    "BlockQuoteContentNode",
                    "LinkContentNode" -> true;
            default -> false;
        };
    }

    /** Inline styled containers among the text containers. */
    public static boolean isMarkedTextContainer(final String role) {
        if (role == null) {
            return false;
        }
        return switch (role) {
            case "StrongContentNode",
                    "EmphasisContentNode",
                    "StrikethroughContentNode",
                    "UnderlineContentNode",
                    "SpoilerContentNode",
                    "LinkContentNode" -> true;
            default -> false;
        };
    }

    /** Length of the leading whitespace run; zero when the string starts with a non-space character. */
    public static int leadingWhitespace(final String text) {
        // Uses Character.isWhitespace, so no-break spaces are not counted. Example: "  ab" gives
        // 2, and an all-whitespace string gives its full length.
        int index = 0;
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        return index;
    }

    /** Start index of the trailing whitespace run; {@code text.length()} when it ends with a non-space character. */
    public static int trailingWhitespaceStart(final String text) {
        // Example: "ab  " gives 2, and an all-whitespace string gives 0, so the leading and
        // trailing runs can overlap.
        int index = text.length();
        while (index > 0 && Character.isWhitespace(text.charAt(index - 1))) {
            index--;
        }
        return index;
    }

    /**
     * Builds the request text from the tree's in-order events, wrapping translatable chunks of styled text in numbered
     * {@code <xN>} tags and inserting retained-node markers.
     */
    public static Result extractTree(final ContentTree tree) {
        if (tree == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        List<String> markers = new ArrayList<>();
        // One counter spans the whole message and starts at 1, so every <xN> pair in a request has
        // a unique number.
        int counter = 0;
        int textNodes = 0;
        int opaque = 0;
        for (ContentTree.Event event : tree.events) {
            // The heading break is written before the event is examined, so it also applies to
            // item starts and to events that are skipped.
            if (event.headingBreakBefore) {
                text.append('\n');
            }
            if (event.kind == ContentTree.EventKind.ITEM_START) {
                text.append("\n• ");
                continue;
            } else if (event.kind != ContentTree.EventKind.NODE) {
                continue;
            }
            ContentTree.Node node = event.node;
            switch (node.kind) {
                case TEXT -> {
                    String source = node.text;
                    if (source == null) {
                        break;
                    }
                    ++textNodes;
                    // Unstyled or blank text is copied whole. Styled text is rebuilt from the
                    // tree's leadingEnd, chunks, separators and trailingStart. Example: " Hi "
                    // with leadingEnd 1, one translatable chunk "Hi" and trailingStart 3 gives "
                    // <x1>Hi</x1> ".
                    if (!event.styled || BlankLines.isBlank(source)) {
                        text.append(source);
                    } else {
                        int leading = node.leadingEnd;
                        int trailing = node.trailingStart;
                        text.append(source, 0, leading);
                        for (int chunk = 0; chunk < node.chunks.size(); ++chunk) {
                            if (chunk > 0) {
                                // separators.get(i-1) sits between chunk i-1 and chunk i, so there
                                // is one fewer separator than chunks.
                                text.append(node.separators.get(chunk - 1));
                            }
                            String chunkText = node.chunks.get(chunk);
                            if (!node.translatable.get(chunk)) {
                                text.append(chunkText);
                            } else {
                                ++counter;
                                text.append("<x").append(counter).append('>')
                                        .append(chunkText)
                                        .append("</x")
                                        .append(counter)
                                        .append('>');
                            }
                        }
                        text.append(source, trailing, source.length());
                    }
                }
                case URL, EMOJI -> {
                    ++opaque;
                    text.append(' ').append(node.text).append(' ');
                }
                case OPAQUE, INLINE_CODE, CODE_BLOCK -> {
                    // Every retained node records its marker, but only OPAQUE and INLINE_CODE
                    // nodes add to the opaque count; code blocks do not.
                    markers.add(event.retainedMarker);
                    if (node.kind != ContentTree.Kind.CODE_BLOCK) {
                        ++opaque;
                    }
                    text.append(event.retainedMarker);
                }
                case BREAK -> text.append('\n');
                // NODE events are expected to carry leaf nodes only; a container kind here throws.
                default -> throw new IllegalStateException("Non-leaf content event");
            }
        }
        String reconstructed = text.toString();
        // The whole result is null unless the markers in the built text match the collected list,
        // as judged by RetainedNodeMarkers.matchesExpected.
        if (!RetainedNodeMarkers.matchesExpected(reconstructed, markers)) {
            return null;
        }
        return new Result(reconstructed, tree.segmentCount, textNodes, opaque, tree);
    }
}
