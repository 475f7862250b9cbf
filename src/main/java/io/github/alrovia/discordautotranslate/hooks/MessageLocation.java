/*
 * Holds the guild and channel ids of a message and reads them reflectively from the host's message
 * model. Reader.create resolves the accessor names and the guild id type from HookConfiguration
 * and checks their signatures once. read then calls those accessors on each message. It turns the
 * channel long and the guild object's string form into a validated MessageLocation.
 */
package io.github.alrovia.discordautotranslate.hooks;

import io.github.alrovia.discordautotranslate.core.HookConfiguration;
import io.github.alrovia.discordautotranslate.core.TranslationScope;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class MessageLocation {
    final String guildId;
    final String channelId;

    /**
     * The channel id must pass TranslationScope.isValidId; the guild id may be null, but a
     * non-null guild id must be valid too, otherwise construction throws.
     */
    MessageLocation(String guildId, String channelId) {
        if (!TranslationScope.isValidId(channelId)
                || (guildId != null && !TranslationScope.isValidId(guildId)))
            throw new IllegalArgumentException("Invalid message location");
        this.guildId = guildId;
        this.channelId = channelId;
    }

    /**
     * Holds accessors that create has already resolved and checked; they are fixed after
     * construction, so one reader serves every read.
     */
    static final class Reader {
        private final Method channel;
        private final Method guild;
        private final Method guildText;

        private Reader(Method channel, Method guild, Method guildText) {
            this.channel = channel;
            this.guild = guild;
            this.guildText = guildText;
        }

        /**
         * Any missing name throws, and so does any failed lookup, rethrown as
         * IllegalStateException; getDeclaredMethod sees only methods declared on the class itself,
         * so the accessors must be declared on messageClass and the guild type.
         */
        static Reader create(HookConfiguration configuration, Class<?> messageClass) {
            try {
                String channel = configuration.accessorName("Message", "getChannelId");
                String guild = configuration.accessorName("Message", "getGuildId");
                String guildText = configuration.accessorName("GuildId", "asString");
                String guildType = configuration.string("types", "GuildId");
                if (channel == null || guild == null || guildText == null || guildType == null)
                    throw new IllegalStateException("Missing message location metadata");
                Method channelMethod = messageClass.getDeclaredMethod(channel);
                Method guildMethod = messageClass.getDeclaredMethod(guild);
                // Loading with initialize=false resolves the guild id type through the model's
                // class loader without running its static initializers.
                Class<?> guildClass = Class.forName(guildType, false, messageClass.getClassLoader());
                Method guildTextMethod = guildClass.getDeclaredMethod(guildText);
                // Pins the expected shape: channel returns a primitive long, guild returns exactly
                // the configured guild type, its text accessor returns String, and all three are
                // instance methods.
                if (channelMethod.getReturnType() != long.class
                        || guildMethod.getReturnType() != guildClass
                        || guildTextMethod.getReturnType() != String.class
                        || Modifier.isStatic(channelMethod.getModifiers())
                        || Modifier.isStatic(guildMethod.getModifiers())
                        || Modifier.isStatic(guildTextMethod.getModifiers()))
                    throw new IllegalStateException("Invalid message location descriptor");
                // Lets non-public accessors be invoked.
                channelMethod.setAccessible(true);
                guildMethod.setAccessible(true);
                guildTextMethod.setAccessible(true);
                return new Reader(channelMethod, guildMethod, guildTextMethod);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Configured message location reader unavailable", e);
            }
        }

        MessageLocation read(Object message) {
            try {
                // The boxed long is unboxed, and Long.toUnsignedString prints it as unsigned
                // 64-bit, so a stored -1 becomes 18446744073709551615.
                long channelId = (Long) channel.invoke(message);
                Object guildId = guild.invoke(message);
                // A null guild object gives a null guild id, which the constructor accepts; an
                // invalid id makes the constructor throw IllegalArgumentException, which this
                // catch does not handle.
                String guildText = guildId == null ? null
                        : (String) this.guildText.invoke(guildId);
                return new MessageLocation(guildText,
                        Long.toUnsignedString(channelId));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Message location capture failed", e);
            }
        }
    }
}
