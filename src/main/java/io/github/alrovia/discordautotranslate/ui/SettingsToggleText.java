/*
 * Chooses the state label and hint string resources for a settings switch. Checks run in order:
 * invalid, not yet loaded, streaming unsupported by the protocol, then on or off.
 */
package io.github.alrovia.discordautotranslate.ui;

import io.github.alrovia.discordautotranslate.R;
import io.github.alrovia.discordautotranslate.core.Protocols;

final class SettingsToggleText {
    /**
     * Each constant holds the resource ids for its title, its hint when on, and its hint when off.
     */
    enum Setting {
        TRANSLATION(R.string.label_translation, R.string.hint_translation_on,
                R.string.hint_translation_off),
        LOGGING(R.string.label_logging, R.string.hint_logging_on,
                R.string.hint_logging_off),
        STREAMING(R.string.label_streaming, R.string.hint_streaming_on,
                R.string.hint_streaming_off);

        final int title;
        final int onDescription;
        final int offDescription;

        Setting(int title, int onDescription, int offDescription) {
            this.title = title;
            this.onDescription = onDescription;
            this.offDescription = offDescription;
        }
    }

    final int state;
    final int description;

    private SettingsToggleText(int state, int description) {
        this.state = state;
        this.description = description;
    }

    /**
     * Each earlier check overrides the switch value. For example, STREAMING that is checked and
     * loaded on a protocol without streaming returns the unavailable label with the protocol hint.
     */
    static SettingsToggleText select(Setting setting, boolean checked, boolean loaded,
            boolean invalid, String protocol) {
        if (invalid) {
            return new SettingsToggleText(R.string.switch_unavailable, R.string.hint_switch_invalid);
        }
        if (!loaded) {
            return new SettingsToggleText(R.string.switch_loading, R.string.hint_switch_loading);
        }
        if (setting == Setting.STREAMING && !Protocols.supportsStreaming(protocol)) {
            return new SettingsToggleText(R.string.switch_unavailable,
                    R.string.hint_streaming_protocol);
        }
        return new SettingsToggleText(checked ? R.string.switch_on : R.string.switch_off,
                checked ? setting.onDescription : setting.offDescription);
    }
}
