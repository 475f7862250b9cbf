/*
 * Stand-in for the chat app com.discord, which can't be had here: a plain app holding only the
 * classes, fields, methods and views that the module's hook profile
 * (src/main/assets/hook-config/300.json) and its hooks reach. A message row shows a reply preview,
 * the message text (plain, or a list of text nodes), an embed and a poll with a text answer and an
 * image answer. Every hooked method, and the two framework setters the poll hooks use, runs its
 * body through the stand-in framework's dispatcher (XposedInterface.invoke), as the real framework
 * would, so the module's interceptors see each call, a rerender through reflection included.
 */
package com.discord.standin;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ChatApp {
    private static final Method CONVERT = method(ChatApp.class, "convert", Object.class, Context.class, String.class);
    private static final Method SET_TEXT = method(TextView.class, "setText", CharSequence.class);
    private static final Method SET_DESCRIPTION = method(View.class, "setContentDescription", CharSequence.class);

    private ChatApp() {
    }

    /** Message text with no markup. */
    public static final class PlainText {
        private final String content;

        public PlainText(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }

    /** Message text as a list of nodes. */
    public static final class NodeText {
        private final List<Object> content;

        public NodeText(List<Object> content) {
            this.content = content;
        }

        public List<Object> getContent() {
            return content;
        }
    }

    public static final class TextNode {
        private final String content;

        public TextNode(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }

    public static final class GuildId {
        private final long id;

        public GuildId(long id) {
            this.id = id;
        }

        public String asString() {
            return Long.toString(id);
        }
    }

    public static final class Message {
        final String id;
        final long channelId;
        final GuildId guildId;
        final Object content;
        public String editedTimestamp;
        public Reference reference;
        public Embed embed;
        public Poll poll;

        public Message(String id, long channelId, long guildId, Object content) {
            this.id = id;
            this.channelId = channelId;
            this.guildId = new GuildId(guildId);
            this.content = content;
        }

        public String getId() {
            return id;
        }

        public Object getContent() {
            return content;
        }

        public long getChannelId() {
            return channelId;
        }

        public GuildId getGuildId() {
            return guildId;
        }

        public String getEditedTimestamp() {
            return editedTimestamp;
        }

        public Reference getReference() {
            return reference;
        }

        public Embed getEmbed() {
            return embed;
        }
    }

    /** The message a reply refers to; system content stands for a system notice in its place. */
    public static final class Reference {
        final Message message;
        final Object systemContent;

        public Reference(Message message, Object systemContent) {
            this.message = message;
            this.systemContent = systemContent;
        }
    }

    public static final class Embed {
        final PlainText title;
        final PlainText description;
        final List<EmbedField> fields;

        public Embed(String title, String description, List<EmbedField> fields) {
            this.title = new PlainText(title);
            this.description = new PlainText(description);
            this.fields = fields;
        }

        public PlainText getTitle() {
            return title;
        }

        public PlainText getDescription() {
            return description;
        }

        public List<EmbedField> getFields() {
            return fields;
        }
    }

    public static final class EmbedField {
        final PlainText name;
        final PlainText value;

        public EmbedField(String name, String value) {
            this.name = new PlainText(name);
            this.value = new PlainText(value);
        }

        public PlainText getName() {
            return name;
        }

        public PlainText getValue() {
            return value;
        }
    }

    public static final class Poll {
        final String question;
        final List<PollAnswer> answers;

        public Poll(String question, List<PollAnswer> answers) {
            this.question = question;
            this.answers = answers;
        }
    }

    public static final class PollAnswer {
        final String messageId;
        final String answerId;
        final String text;
        final boolean image;

        public PollAnswer(String messageId, String answerId, String text, boolean image) {
            this.messageId = messageId;
            this.answerId = answerId;
            this.text = text;
            this.image = image;
        }
    }

    /** Called when a clickable span in a message is tapped. */
    public interface SpanClick {
        void onSpanClick();
    }

    public static final class ChatClickSpan extends ClickableSpan {
        private final SpanClick click;

        public ChatClickSpan(SpanClick click) {
            this.click = click;
        }

        @Override
        public void onClick(View widget) {
            click.onSpanClick();
        }
    }

    /** Turns message text into what a TextView shows. */
    public static CharSequence convert(Object content, Context context, String messageId) {
        return (CharSequence) dispatch(CONVERT, null, (self, args) -> {
            Object text = args[0];
            if (text instanceof PlainText) return new SpannableStringBuilder(((PlainText) text).content);
            SpannableStringBuilder out = new SpannableStringBuilder();
            for (Object node : ((NodeText) text).content) out.append(((TextNode) node).content);
            return out;
        }, content, context, messageId);
    }

    /** TextView.setText(CharSequence), as the framework lets a hook see it. */
    public static void setText(TextView view, CharSequence text) {
        dispatch(SET_TEXT, view, (self, args) -> {
            ((TextView) self).setText((CharSequence) args[0]);
            return null;
        }, text);
    }

    /** View.setContentDescription(CharSequence), as the framework lets a hook see it. */
    public static void setContentDescription(View view, CharSequence text) {
        dispatch(SET_DESCRIPTION, view, (self, args) -> {
            ((View) self).setContentDescription((CharSequence) args[0]);
            return null;
        }, text);
    }

    /** One message row. */
    public static final class MessageView extends LinearLayout {
        private static final Method BIND = method(MessageView.class, "bind", Message.class);
        private static final Method RENDER = method(MessageView.class, "render", TextView.class, Object.class, String.class);
        public final ReplyPreview replyPreview;
        public final TextView body;
        public final EmbedView embed;
        public final PollView poll;

        public MessageView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            replyPreview = new ReplyPreview(context);
            body = new TextView(context);
            embed = new EmbedView(context);
            poll = new PollView(context);
            addView(replyPreview);
            addView(body);
            addView(embed);
            addView(poll);
        }

        public void bind(Message message) {
            dispatch(BIND, this, (self, args) -> {
                ((MessageView) self).show((Message) args[0]);
                return null;
            }, message);
        }

        private void show(Message message) {
            Reference reference = message.reference;
            replyPreview.setVisibility(reference == null ? GONE : VISIBLE);
            if (reference != null) {
                Object shown = reference.systemContent != null ? reference.systemContent : reference.message.content;
                // This TextView.setText call goes straight to the view and does not pass through
                // ChatApp.setText, so an interceptor on TextView.setText does not see it (nor the
                // calls in render and EmbedView.line). Under the real framework, a hook on that
                // method would see every call.
                replyPreview.binding.text.setText(convert(shown, getContext(), reference.message.id));
            }
            render(body, message.content, message.id);
            embed.setVisibility(message.embed == null ? GONE : VISIBLE);
            if (message.embed != null) embed.bind(message);
            poll.setVisibility(message.poll == null ? GONE : VISIBLE);
            if (message.poll != null) poll.bind(message);
        }

        public void render(TextView view, Object content, String messageId) {
            dispatch(RENDER, this, (self, args) -> {
                ((TextView) args[0]).setText(convert(args[1], getContext(), (String) args[2]));
                return null;
            }, view, content, messageId);
        }
    }

    public static final class ReplyPreview extends LinearLayout {
        public final ReplyPreviewBinding binding;

        public ReplyPreview(Context context) {
            super(context);
            binding = new ReplyPreviewBinding(new TextView(context));
            addView(binding.text);
        }
    }

    public static final class ReplyPreviewBinding {
        public final TextView text;

        ReplyPreviewBinding(TextView text) {
            this.text = text;
        }
    }

    public static final class EmbedView extends LinearLayout {
        private static final Method BIND = method(EmbedView.class, "bind", Message.class);

        public EmbedView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        public void bind(Message message) {
            dispatch(BIND, this, (self, args) -> {
                ((EmbedView) self).show((Message) args[0]);
                return null;
            }, message);
        }

        private void show(Message message) {
            removeAllViews();
            Embed embed = message.embed;
            line(embed.title, message.id);
            line(embed.description, message.id);
            for (EmbedField field : embed.fields) {
                line(field.name, message.id);
                line(field.value, message.id);
            }
        }

        private void line(PlainText text, String messageId) {
            TextView view = new TextView(getContext());
            view.setText(convert(text, getContext(), messageId));
            addView(view);
        }
    }

    public static final class PollView extends LinearLayout {
        private static final Method BIND = method(PollView.class, "bind", Message.class);
        public final LinearLayout content;
        public final TextView question;
        public final AnswerAdapter answers = new AnswerAdapter();
        public final List<AnswerHolder> holders = new ArrayList<>();

        public PollView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            content = new LinearLayout(context);
            content.setOrientation(VERTICAL);
            question = new TextView(context);
            content.addView(question);
            addView(content);
        }

        public void bind(Message message) {
            dispatch(BIND, this, (self, args) -> {
                ((PollView) self).show((Message) args[0]);
                return null;
            }, message);
        }

        private void show(Message message) {
            setText(question, message.poll.question);
            answers.items = message.poll.answers;
            if (holders.size() != answers.items.size()) {
                for (AnswerHolder holder : holders) content.removeView(holder.itemView);
                holders.clear();
                for (PollAnswer answer : answers.items) {
                    AnswerHolder holder = new AnswerHolder(getContext(), answer.image);
                    holders.add(holder);
                    content.addView(holder.itemView);
                }
            }
            for (int position = 0; position < holders.size(); position++) {
                answers.onBindViewHolder(holders.get(position), position);
            }
        }
    }

    public static final class AnswerAdapter {
        private static final Method BIND = method(AnswerAdapter.class, "onBindViewHolder", AnswerHolder.class, int.class);
        List<PollAnswer> items = new ArrayList<>();

        public void onBindViewHolder(AnswerHolder holder, int position) {
            dispatch(BIND, this, (self, args) -> {
                PollAnswer answer = ((AnswerAdapter) self).items.get((Integer) args[1]);
                Object binding = ((AnswerHolder) args[0]).binding;
                if (binding instanceof TextAnswerBinding) {
                    setText(((TextAnswerBinding) binding).label, answer.text);
                } else {
                    setContentDescription(((ImageAnswerBinding) binding).image, answer.text);
                }
                return null;
            }, holder, position);
        }
    }

    public static final class AnswerHolder {
        public final View itemView;
        public final Object binding;

        AnswerHolder(Context context, boolean image) {
            if (image) {
                ImageView view = new ImageView(context);
                itemView = view;
                binding = new ImageAnswerBinding(view);
            } else {
                TextView view = new TextView(context);
                itemView = view;
                binding = new TextAnswerBinding(view);
            }
        }
    }

    public static final class TextAnswerBinding {
        public final TextView label;

        TextAnswerBinding(TextView label) {
            this.label = label;
        }
    }

    public static final class ImageAnswerBinding {
        public final ImageView image;

        ImageAnswerBinding(ImageView image) {
            this.image = image;
        }
    }

    private static Method method(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            return owner.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object dispatch(Method method, Object self, XposedInterface.Original body, Object... args) {
        try {
            return XposedInterface.invoke(method, self, args, body);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
