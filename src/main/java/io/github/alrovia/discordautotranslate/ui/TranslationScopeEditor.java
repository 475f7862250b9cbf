/*
 * Builds a full-screen dialog, laid out in code, for editing a translation scope: a default policy
 * plus server and channel rule lists, each rule an id, an optional label and a translate flag.
 * Edits go to private copies of the lists, and only Apply hands a new scope to the callback; Close
 * and Cancel drop them. Rules show as cards filtered by a search query, and a card or an Add
 * button opens a child form that validates input before changing a list. saveState and
 * restoreState carry the query and any open rule form across recreation and accept only a dialog
 * returned by show.
 */
package io.github.alrovia.discordautotranslate.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.alrovia.discordautotranslate.R;
import io.github.alrovia.discordautotranslate.core.TranslationScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

final class TranslationScopeEditor {
    private TranslationScopeEditor() {
    }

    /**
     * Shows the dialog before touching its window, then removes the decor view padding and
     * stretches the window to MATCH_PARENT both ways so the layout fills the screen.
     */
    static Dialog show(Activity activity, TranslationScope scope, Consumer<TranslationScope> onApply) {
        ScopeDialog dialog = new ScopeDialog(activity, scope, onApply);
        dialog.show();
        Window window = Objects.requireNonNull(dialog.getWindow());
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Writes the working rule lists as JSON under "scope" plus the current query; when a rule form
     * is open it also stores which list it targets, the original rule's id (null for a new rule)
     * and the form's unsaved id, label and action choice.
     */
    static Bundle saveState(Dialog dialog) {
        ScopeDialog scopeDialog = (ScopeDialog) dialog;
        Bundle state = new Bundle();
        state.putString("scope", new TranslationScope(scopeDialog.defaultTranslate, scopeDialog.servers, scopeDialog.channels).toJson());
        state.putString("query", scopeDialog.query);
        if (scopeDialog.ruleForm != null) {
            state.putBoolean("rule_open", true);
            state.putBoolean("server", scopeDialog.editingServer);
            state.putString("original_id", scopeDialog.editingOriginal == null ? null : scopeDialog.editingOriginal.id);
            state.putString("id", scopeDialog.idField.getText().toString());
            state.putString("label", scopeDialog.labelField.getText().toString());
            // The action is stored as a boolean that is true only when the translate button is
            // checked, so a group with nothing checked saves as false.
            state.putBoolean("translate", scopeDialog.actionField.getCheckedRadioButtonId() == scopeDialog.translateChoice);
        }
        return state;
    }

    /**
     * Setting the search text fires the dialog's TextWatcher, which re-derives query from the text
     * and redraws the cards.
     */
    static void restoreState(Dialog dialog, Bundle state) {
        ScopeDialog scopeDialog = (ScopeDialog) dialog;
        scopeDialog.query = state.getString("query", "");
        scopeDialog.searchField.setText(scopeDialog.query);
        if (state.getBoolean("rule_open")) {
            boolean server = state.getBoolean("server");
            TranslationScope.Rule original = null;
            // Finds the edited rule by its saved id in the chosen list; a null saved id never
            // equals a rule id, so original stays null and the form reopens in add mode.
            for (TranslationScope.Rule candidate : server ? scopeDialog.servers : scopeDialog.channels) {
                if (candidate.id.equals(state.getString("original_id"))) original = candidate;
            }
            // editRule resets the label and action from the original rule or the defaults, so the
            // saved label and choice are applied afterwards to overwrite them.
            scopeDialog.editRule(server, original, state.getString("id", ""));
            scopeDialog.labelField.setText(state.getString("label", ""));
            scopeDialog.actionField.check(state.getBoolean("translate") ? scopeDialog.translateChoice : scopeDialog.otherChoice);
        }
    }

    /**
     * The editing fields from editingServer through ruleForm describe the one open rule form and
     * are what saveState reads.
     */
    private static final class ScopeDialog extends Dialog {
        private final Activity activity;
        /**
         * Child form dialogs currently shown, each held once in opening order; dismiss closes them
         * all along with this dialog.
         */
        private final Set<Dialog> children = new LinkedHashSet<>();
        private final Consumer<TranslationScope> onApply;
        private final List<TranslationScope.Rule> servers;
        private final List<TranslationScope.Rule> channels;
        private final ColorStateList primary; private final ColorStateList secondary;
        private final int background;
        private final TextView serverTitle; private final LinearLayout serverCards;
        private final TextView channelTitle; private final LinearLayout channelCards;
        private EditText searchField; private boolean defaultTranslate; private String query = "";
        private boolean editingServer; private TranslationScope.Rule editingOriginal; private EditText idField;
        private EditText labelField; private RadioGroup actionField;
        private int translateChoice; private int otherChoice; private Dialog ruleForm;

        ScopeDialog(Activity activity, TranslationScope scope, Consumer<TranslationScope> onApply) {
            super(activity);
            this.activity = Objects.requireNonNull(activity);
            this.onApply = Objects.requireNonNull(onApply);
            Objects.requireNonNull(scope);
            // Copies the scope's lists so adding, editing and deleting rules leaves the caller's
            // scope untouched until Apply.
            this.servers = new ArrayList<>(scope.servers);
            this.channels = new ArrayList<>(scope.channels);
            this.defaultTranslate = scope.defaultTranslate;
            setOwnerActivity(activity);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setCanceledOnTouchOutside(false);
            // Reads the theme's primary and secondary text colours and window background once for
            // every view built below; the TypedArray is recycled even when requireNonNull throws
            // on a missing colour.
            TypedArray attrs = activity.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary, android.R.attr.colorBackground});
            try {
                this.primary = Objects.requireNonNull(attrs.getColorStateList(0)); this.secondary = Objects.requireNonNull(attrs.getColorStateList(1));
                this.background = Objects.requireNonNull(attrs.getColorStateList(2)).getDefaultColor();
            } finally { attrs.recycle(); }

            LinearLayout root = column();root.setPadding(dp(16), dp(12), dp(16), dp(12));root.setBackgroundColor(background);
            // Adds the system window insets on top of the base 16/12 dp padding so content stays
            // clear of system bars, then consumes them so they are not passed on to children.
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                v.setPadding(dp(16) + insets.getSystemWindowInsetLeft(), dp(12) + insets.getSystemWindowInsetTop(),
                        dp(16) + insets.getSystemWindowInsetRight(), dp(12) + insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            });
            LinearLayout top = row();TextView title = text(R.string.scope_title, false);title.setTextSize(22);top.addView(title, weighted());
            Button close = button(R.string.scope_close);close.setOnClickListener(v -> dismiss());top.addView(close);root.addView(top);
            // The scroll view gets weight 1 with zero height, so it fills whatever space the title
            // row and bottom buttons leave.
            ScrollView scroll = new ScrollView(activity);scroll.setFillViewport(true);LinearLayout content = column();scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));

            content.addView(text(R.string.scope_default_policy,false));RadioGroup policy=new RadioGroup(activity);policy.setOrientation(LinearLayout.VERTICAL);RadioButton translate=radio(R.string.scope_default_translate);RadioButton doNot=radio(R.string.scope_default_do_not_translate);
            // The policy choice writes straight into defaultTranslate, which Apply saves and which
            // a new rule's action starts at.
            policy.addView(translate);policy.addView(doNot);policy.check(defaultTranslate?translate.getId():doNot.getId());policy.setOnCheckedChangeListener((g,id)->defaultTranslate=id==translate.getId());content.addView(policy);

            searchField=new EditText(activity);searchField.setSingleLine(true);searchField.setHint(R.string.scope_search_hint);searchField.setContentDescription(activity.getString(R.string.scope_search_hint));searchField.setInputType(InputType.TYPE_CLASS_TEXT);searchField.setTextColor(primary);searchField.setHintTextColor(secondary);
            // Each keystroke stores the query trimmed and lower-cased with Locale.ROOT and redraws
            // both sections; renderSection compares lower-cased ids and labels against it.
            searchField.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable e){}public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString().trim().toLowerCase(Locale.ROOT);renderRules();}});
            content.addView(searchField);
            serverTitle=addSectionHeader(content,true);serverCards=column();content.addView(serverCards);
            channelTitle=addSectionHeader(content,false);channelCards=column();content.addView(channelCards);
            TextView explanation=text(R.string.scope_explanation,true);explanation.setPadding(0,dp(20),0,dp(12));content.addView(explanation);

            LinearLayout buttons=row();Button cancel=button(R.string.scope_cancel);cancel.setOnClickListener(v->dismiss());buttons.addView(cancel,weighted());
            // Apply builds the scope from the working lists and policy, passes it to the callback
            // and then dismisses; Cancel and Close only dismiss.
            Button apply=button(R.string.scope_apply);apply.setOnClickListener(v->{onApply.accept(new TranslationScope(defaultTranslate,servers,channels));dismiss();});buttons.addView(apply,weighted());root.addView(buttons);

            setContentView(root);Window window=Objects.requireNonNull(getWindow());window.setBackgroundDrawable(new ColorDrawable(background));window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);renderRules();
        }

        /**
         * Iterates over a copy because each child's dismiss listener removes that child from
         * children.
         */
        @Override public void dismiss() { for (Dialog child : new ArrayList<>(children)) child.dismiss(); children.clear(); super.dismiss(); }
        private void showChild(AlertDialog dialog) {
            dialog.setOwnerActivity(activity);
            // Clearing ruleForm when its dialog goes away is what tells saveState that no form is
            // open.
            dialog.setOnDismissListener(ignored -> { children.remove(dialog); if (ruleForm == dialog) ruleForm = null; });
            children.add(dialog);
            dialog.show();
        }
        private TextView addSectionHeader(LinearLayout parent, boolean servers) {
            // The Add button opens an empty form for this section's list, with no original rule.
            LinearLayout row=row();row.setPadding(0,dp(16),0,dp(4));TextView title=text(servers?R.string.scope_servers_title:R.string.scope_channels_title,false);title.setTextSize(18);row.addView(title,weighted());Button add=button(R.string.scope_add);add.setOnClickListener(v->editRule(servers,null,""));row.addView(add);parent.addView(row);return title;
        }

        private void renderRules() {
            // Titles show each list's size against the cap of 256 that editRule enforces when
            // adding.
            serverTitle.setText(activity.getString(R.string.scope_servers_title, servers.size(), TranslationScope.MAX_RULES));
            channelTitle.setText(activity.getString(R.string.scope_channels_title, channels.size(), TranslationScope.MAX_RULES));
            renderSection(serverCards, servers, true);renderSection(channelCards, channels, false);
        }
        private void renderSection(LinearLayout parent, List<TranslationScope.Rule> source, boolean servers) {
            parent.removeAllViews(); int visible=0;
            for (TranslationScope.Rule rule : source) {
                // A rule is shown when the query occurs in its lower-cased id or label; an empty
                // query is contained in every string, so all rules appear. For example, query
                // "gen" keeps a rule labelled "General" and skips one with id "123" labelled
                // "Music".
                String label=rule.label; if (!rule.id.toLowerCase(Locale.ROOT).contains(query) && !label.toLowerCase(Locale.ROOT).contains(query)) continue; visible++;
                String shown=label.isEmpty()?rule.id:label; String action=activity.getString(rule.translate?R.string.scope_translate:R.string.scope_do_not_translate);
                LinearLayout card=column();card.setPadding(dp(14),dp(10),dp(14),dp(10));
                GradientDrawable border=new GradientDrawable();border.setColor(background);border.setCornerRadius(dp(8));border.setStroke(dp(1),borderColor());card.setBackground(border);
                TextView name=text(shown,false);name.setTextSize(17);card.addView(name);
                card.addView(text(activity.getString(R.string.scope_rule_id,rule.id),true));card.addView(text(action,false));card.addView(text(R.string.scope_edit_hint,true));
                card.setFocusable(true);card.setContentDescription(activity.getString(R.string.scope_rule_summary,shown,rule.id,action));
                // The handler captures this rule object, which the form later replaces or deletes
                // in the list.
                card.setOnClickListener(v->editRule(servers,rule,rule.id));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.bottomMargin=dp(8);parent.addView(card,params);
            }
            // An empty list says there are no rules, while a list whose rules were all filtered
            // out says nothing matches.
            if (visible==0) { TextView empty=text(source.isEmpty()?R.string.scope_no_rules:R.string.scope_no_matches,true);empty.setPadding(dp(8),dp(12),dp(8),dp(12));parent.addView(empty); }
        }

        /**
         * Opens the add or edit form for one list: original is null for a new rule, and id
         * pre-fills the id field. The form's views and radio ids are copied into the dialog's
         * fields so saveState can read unsaved input.
         */
        private void editRule(boolean server, TranslationScope.Rule original, String id) {
            List<TranslationScope.Rule> target=server?servers:channels;LinearLayout form=column();form.setPadding(dp(20),dp(8),dp(20),dp(8));
            form.addView(text(R.string.scope_id_label,false));EditText idInput=new EditText(activity);idInput.setSingleLine(true);idInput.setInputType(InputType.TYPE_CLASS_NUMBER);idInput.setHint(R.string.scope_id_hint);idInput.setText(id);idInput.setTextColor(primary);idInput.setHintTextColor(secondary);form.addView(idInput);
            form.addView(text(R.string.scope_label_label,false));EditText labelInput=new EditText(activity);labelInput.setSingleLine(true);labelInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);labelInput.setHint(R.string.scope_label_hint);labelInput.setText(original==null?"":original.label);labelInput.setTextColor(primary);labelInput.setHintTextColor(secondary);form.addView(labelInput);
            form.addView(text(activity.getString(R.string.scope_label_limit,TranslationScope.MAX_LABEL_LENGTH),true));
            // A new rule's action starts at the current default policy; an edited rule keeps its
            // own.
            form.addView(text(R.string.scope_action_label,false));RadioGroup action=new RadioGroup(activity);action.setOrientation(RadioGroup.VERTICAL);RadioButton translate=radio(R.string.scope_translate);RadioButton doNot=radio(R.string.scope_do_not_translate);action.addView(translate);action.addView(doNot);action.check((original==null?defaultTranslate:original.translate)?translate.getId():doNot.getId());form.addView(action);
            TextView error=text("",true);error.setVisibility(View.GONE);error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);form.addView(error);ScrollView scroll=new ScrollView(activity);scroll.addView(form);
            // The positive button gets a null listener here and a real one after show, so a failed
            // check can keep the form open instead of letting it close on click.
            AlertDialog.Builder builder=new AlertDialog.Builder(activity).setTitle(original==null?(server?R.string.scope_add_server:R.string.scope_add_channel):(server?R.string.scope_edit_server:R.string.scope_edit_channel)).setView(scroll).setPositiveButton(R.string.scope_save_rule,null).setNegativeButton(R.string.scope_cancel,null);
            // Delete is offered only when editing an existing rule; it removes that rule and
            // redraws.
            if (original!=null) builder.setNeutralButton(R.string.scope_delete,(dialog,which)->{target.remove(original);renderRules();});
            AlertDialog dialog=builder.create();
            editingServer=server;editingOriginal=original;idField=idInput;labelField=labelInput;actionField=action;translateChoice=translate.getId();otherChoice=doNot.getId();ruleForm=dialog;
            // getButton returns the button only once the dialog is shown, so the save handler is
            // attached after showChild.
            showChild(dialog);Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
                // Checks run in order and the first failure marks its field and returns without
                // saving: id validity, label of at most 80 characters, duplicate id, the 256-rule
                // cap, then an action choice.
                idInput.setError(null);labelInput.setError(null);error.setVisibility(View.GONE);String ruleId=idInput.getText().toString().trim();String ruleLabel=labelInput.getText().toString().trim();
                if (!TranslationScope.isValidId(ruleId)) {idInput.setError(activity.getString(R.string.scope_error_id));idInput.requestFocus();return;}
                if (ruleLabel.length()>TranslationScope.MAX_LABEL_LENGTH){labelInput.setError(activity.getString(R.string.scope_error_label,TranslationScope.MAX_LABEL_LENGTH));labelInput.requestFocus();return;}
                // The original rule is skipped, so keeping an edited rule's id is allowed; any
                // other rule in the same list with the same trimmed id is a duplicate.
                for (TranslationScope.Rule existing:target) if (existing!=original&&existing.id.equals(ruleId)){idInput.setError(activity.getString(R.string.scope_error_duplicate));idInput.requestFocus();return;}
                // The cap applies only to adds: with 256 rules an edit still saves, but a 257th
                // rule is refused.
                if (original==null&&target.size()>=TranslationScope.MAX_RULES){error.setText(activity.getString(R.string.scope_error_limit,TranslationScope.MAX_RULES));error.setVisibility(View.VISIBLE);return;}
                int checked=action.getCheckedRadioButtonId();if (checked!=translate.getId()&&checked!=doNot.getId()){error.setText(R.string.scope_error_action);error.setVisibility(View.VISIBLE);return;}
                TranslationScope.Rule rule=new TranslationScope.Rule(ruleId,ruleLabel,checked==translate.getId());
                // An edit replaces the original at its index, so the rule keeps its position in
                // the list.
                if (original==null) target.add(rule); else target.set(target.indexOf(original),rule);renderRules();dialog.dismiss();
            });
        }

        private LinearLayout column(){LinearLayout layout=new LinearLayout(activity);layout.setOrientation(LinearLayout.VERTICAL);return layout;}
        private LinearLayout row(){LinearLayout layout=new LinearLayout(activity);layout.setOrientation(LinearLayout.HORIZONTAL);layout.setGravity(Gravity.CENTER_VERTICAL);return layout;}
        private TextView text(int resource,boolean muted){return text(activity.getString(resource),muted);}
        private TextView text(CharSequence value,boolean muted){TextView view=new TextView(activity);view.setText(value);view.setTextSize(14);view.setTextColor(muted?secondary:primary);return view;}
        private Button button(int label){Button button=new Button(activity);button.setText(label);button.setAllCaps(false);button.setTextColor(primary);return button;}
        /**
         * Each radio button gets a generated id because RadioGroup.check and the action checks
         * compare view ids.
         */
        private RadioButton radio(int label){RadioButton radio=new RadioButton(activity);radio.setId(View.generateViewId());radio.setText(label);radio.setTextColor(primary);return radio;}
        /**
         * weighted gives zero width and weight 1 so siblings share a row's free space; dp scales
         * by display density and rounds, e.g. dp(16) at density 2.75 is 44 pixels.
         */
        private LinearLayout.LayoutParams weighted(){return new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);} private int dp(int value){return Math.round(value*activity.getResources().getDisplayMetrics().density);}
        // Blends the secondary text colour over the background at 35% of its alpha.
        private int borderColor(){int color=secondary.getDefaultColor();float alpha=Color.alpha(color)*.35f/255;return Color.rgb(Math.round(Color.red(background)*(1-alpha)+Color.red(color)*alpha),Math.round(Color.green(background)*(1-alpha)+Color.green(color)*alpha),Math.round(Color.blue(background)*(1-alpha)+Color.blue(color)*alpha));}
    }
}
