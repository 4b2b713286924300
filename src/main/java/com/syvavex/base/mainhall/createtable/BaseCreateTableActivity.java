/*
 * Builds the screen where a player sets up a new game table and hands the chosen TableOptions back
 * to the caller. onCreate loads a starting TableOptions from an intent extra, a saved file or a
 * fresh builder, picks a tournament or regular layout, then adds selector views whose listeners
 * write straight into that one shared options object. For players with money access it also wires
 * a terms checkbox and a fee dialog that set the table cost; for other players it shows a ticket
 * purchase button instead. createTableClick saves the options as the next defaults and finishes
 * with them as the activity result.
 */
package com.syvavex.base.mainhall.createtable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.ads.AdManager;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.PriceOption;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.purchaseTickets.TicketPurchase;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Serializer;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCreateTableActivity extends BaseActivity {
    /**
     * Key of an optional TableOptions extra that takes precedence over the saved defaults file.
     */
    public static final String INTENT_EXTRA_DEFAULT_OPTIONS = "DEFAULT_OPTIONS";
    /**
     * Key under which createTableClick returns the chosen options in the result intent.
     */
    public static final String INTENT_EXTRA_TABLE_OPTIONS = "TABLE_OPTIONS";

    /**
     * The single options object that every selector and fee listener mutates; it is set in
     * onCreate before any selector is built, because the builders read it for initial values.
     */
    private TableOptions currentTableOptions;
    /**
     * Kept as a field because the terms checkbox listener forces it on and locks it when a fee is
     * chosen, and unlocks it again when the fee is cleared.
     */
    protected BooleanValueSelectorView ratedGame;

    protected IntegerValueSelectorView timePerMoveView;
    private ViewGroup feeContainer;
    protected ViewGroup buyTicketsContainer;
    private Button termsButton;
    protected Button feeButton;
    protected CheckBox termsReadCheckBox;
    protected LinearLayout middleOptionsContainer;
    protected LinearLayout bottomOptionsContainer;
    protected LinearLayout topOptionsContainer;
    private LinearLayout optionsContainer;

    /**
     * Tournament rules read from the intent in onCreate; they stay null for regular tables, and of
     * the three only ruleTime is read in this class.
     */
    protected String rulePoints;
    protected String ruleTime;
    protected String ruleGameType;

    public BaseCreateTableActivity() {
        rulePoints = null;
        ruleTime = null;
        ruleGameType = null;
    }

    /**
     * Source order is the intent extra, then the saved file, then createNewTableOptions when the
     * chosen source gives null.
     */
    private TableOptions getDefaultTableOptions() {
        TableOptions tableOptions;

        if (getIntent().hasExtra(INTENT_EXTRA_DEFAULT_OPTIONS)) {
            tableOptions = (TableOptions) getIntent().getSerializableExtra(INTENT_EXTRA_DEFAULT_OPTIONS);
        } else {
            tableOptions = (TableOptions) Serializer.restoreFromFile(this, "defaultTableOptions");
        }

        if (tableOptions == null) {
            tableOptions = createNewTableOptions();
        }

        // Cost is always zeroed, so no fee carries over from saved or passed options and
        // setCurrentContainer starts with the terms checkbox unchecked.
        tableOptions.cost = 0;

        return tableOptions;
    }

    /**
     * Fallback defaults when neither the intent nor the saved file yields options; subclasses may
     * override it.
     */
    protected TableOptions createNewTableOptions() {
        return new TableOptions.Builder().create();
    }

    /**
     * Uses the same file name that getDefaultTableOptions restores from, so the next visit to this
     * screen starts from these choices.
     */
    private void saveDefaultTableOptions(TableOptions tableOptions) {
        Serializer.serializeToFile(this, tableOptions, "defaultTableOptions");
    }

    protected TableOptions getCurrentTableOptions() {
        return currentTableOptions;
    }

    /**
     * Same as the overload below with no help button: builds the selector, fills label, values and
     * selection, sets the listener, and appends it full width to the container.
     */
    protected IntegerValueSelectorView addIntegerValueSelector(
            LinearLayout container,
            String labelValue,
            List<NamedInteger> possibleValues,
            NamedInteger selectedValue,
            IntegerValueSelectorView.OnIntegerValueSelectedListener listener) {
        IntegerValueSelectorView view = new IntegerValueSelectorView(this, null, false);
        view.setLabel(labelValue);
        view.setPossibleValues(possibleValues);
        view.setSelectedValue(selectedValue);
        view.setListener(listener);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view;
    }

    protected IntegerValueSelectorView addIntegerValueSelector(
            LinearLayout container,
            String labelValue,
            List<NamedInteger> possibleValues,
            NamedInteger selectedValue,
            IntegerValueSelectorView.OnIntegerValueSelectedListener listener, boolean isNeedHelpButton) {
        IntegerValueSelectorView view = new IntegerValueSelectorView(this, null, isNeedHelpButton);
        view.setLabel(labelValue);
        view.setPossibleValues(possibleValues);
        view.setSelectedValue(selectedValue);
        view.setListener(listener);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view;
    }

    /**
     * The listener is set after setNamedBoolean, so the initial checked state is applied without
     * notifying it.
     */
    protected BooleanValueSelectorView addBooleanValueSelector(
            LinearLayout container,
            NamedBoolean value,
            BooleanValueSelectorView.OnBooleanValueSelectedListener listener) {
        BooleanValueSelectorView view = new BooleanValueSelectorView(this, null);
        view.setNamedBoolean(value);
        view.setListener(listener);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view;
    }

    /**
     * Returns the first option whose price is at least cost, otherwise the last one; e.g. prices
     * 4, 10, 20 with cost 12 give the 20 option, and cost 25 also gives the 20 option.
     */
    private PriceOption getPriceOptionByCost(List<PriceOption> list, int cost) {
        for (int i = 0; i < list.size(); i++) {
            PriceOption option = list.get(i);
            if (option.getPrice() >= cost) {
                return option;
            }
        }

        // Reached when no price is at least cost; an empty list throws IndexOutOfBoundsException
        // here.
        return list.get(list.size() - 1);
    }

    /**
     * Set in onCreate and read later by the checkbox listener for the balance check and the
     * tournament check.
     */
    TCPClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; stop before touching views or
        // the connection.
        if (isFinishing()) return;

        client = getConnectManager().getTcpClient();
        // A table counts as a tournament table whenever the data provider holds a tournament; this
        // flag picks the layout and several forced options below.
        boolean isTournament = client.getDataProvider().getTournament() != null ? true : false;

        if (isTournament) {
            setContentView(R.layout.create_tournament_table_layout);

            Intent tournamentIntent = getIntent();
            // Missing extras give null, which the later code treats as no rule.
            rulePoints = tournamentIntent.getStringExtra("RULE_POINTS");
            ruleTime = tournamentIntent.getStringExtra("RULE_TIME");
            ruleGameType = tournamentIntent.getStringExtra("RULE_GAMETYPE");
        } else {
            setContentView(R.layout.create_table_layout);
        }

        // A banner is loaded into ads_table_banner only for ad user status 3.
        if (AdManager.getAdUserStatus() == 3) {
            LinearLayout adsView = (LinearLayout) findViewById(R.id.ads_table_banner);
            AdManager.getAdMobService().getBannerWith(adsView, 3);
        }

        // Must come before the option builders below, which read and write this object.
        currentTableOptions = getDefaultTableOptions();

        optionsContainer = findViewById(R.id.optionsContainer);

        topOptionsContainer = optionsContainer.findViewById(R.id.topOptionsContainer);
        middleOptionsContainer = optionsContainer.findViewById(R.id.middleOptionsContainer);
        bottomOptionsContainer = optionsContainer.findViewById(R.id.bottomOptionsContainer);

        // Each call appends views, so rated, invite, ladder and disallow watchers appear in this
        // order in the middle container, and time per move goes to the bottom one.
        getRatedOptions(isTournament);
        getInviteOptions();
        getLadderOptions(isTournament);
        getDisallowWatchers();
        setTimePerMove();

        // Fee views are looked up here because setCurrentContainer and the listeners it installs
        // use them.
        feeContainer = this.findViewById(R.id.feeContainer);
        buyTicketsContainer = (ViewGroup) findViewById(R.id.buyTicketsContainer);
        termsButton = findViewById(R.id.termsButton);
        feeButton = findViewById(R.id.feeButton);
        termsReadCheckBox = findViewById(R.id.termsReadCheckbox);

        setCurrentContainer(isTournament);
    }

    /**
     * Values are seconds, matching their labels: 20 is a third of a minute and 120 is two minutes.
     */
    private void setTimePerMove() {
        String minute = getString(R.string.min);
        List<NamedInteger> timePerMoveKeys = new ArrayList<>();
        timePerMoveKeys.add(new NamedInteger(20, "1/3 " + minute));
        timePerMoveKeys.add(new NamedInteger(30, "1/2 " + minute));
        timePerMoveKeys.add(new NamedInteger(60, "1 " + minute));
        timePerMoveKeys.add(new NamedInteger(120, "2 " + minute));

        // A tournament time rule overrides the stored value; Integer.valueOf throws
        // NumberFormatException if the extra is not a whole number.
        if (ruleTime != null) {
            getCurrentTableOptions().timePerMove = Integer.valueOf(ruleTime);
        }

        // If the stored time matches no entry, the first entry is shown while the options keep the
        // stored number until the user picks; e.g. 45 shows the 1/3 label but timePerMove stays
        // 45.
        NamedInteger defaultTime = timePerMoveKeys.get(0);
        for (NamedInteger timePerMove : timePerMoveKeys) {
            if (timePerMove.getVal() == getCurrentTableOptions().timePerMove) {
                defaultTime = timePerMove;
                break;
            }
        }

        timePerMoveView = addIntegerValueSelector(
                bottomOptionsContainer,
                getString(R.string.create_table_time_per_move),
                timePerMoveKeys,
                defaultTime,
                new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                    @Override
                    public void onIntegerValueSelected(NamedInteger value) {
                        getCurrentTableOptions().timePerMove = value.getVal();
                    }
                });
    }

    private void getDisallowWatchers() {
        // Starts false on every visit, so a saved noWatchers value is not carried over.
        getCurrentTableOptions().noWatchers = false;
        BooleanValueSelectorView disallowWatchers = addBooleanValueSelector(
                middleOptionsContainer,
                new NamedBoolean(false, getString(R.string.create_table_disallow_watchers)),
                new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                    @Override
                    public void onBooleanValueSelected(NamedBoolean value, CompoundButton checkbox) {
                        getCurrentTableOptions().noWatchers = value.getVal();
                    }
                });
        // Only players with money access can change this option; others see it locked with an
        // explanatory reason.
        if (!HTTPClient.Companion.getInstance().getCurrentUserInfo().isMoneyPlayer()) {
            disallowWatchers.setEnabled(false);
            disallowWatchers.setReason(getString(R.string.create_table_no_watchers_for_ticket_player_dialog_title));
        }
    }

    /**
     * In a tournament, ladder is forced false and locked, and its listener keeps it false;
     * otherwise it starts from the stored value and follows the checkbox.
     */
    private void getLadderOptions(boolean isTournament) {
        if (isTournament) {
            getCurrentTableOptions().ladder = false;
            BooleanValueSelectorView ladder = addBooleanValueSelector(
                    middleOptionsContainer,
                    new NamedBoolean(getCurrentTableOptions().ladder, getString(R.string.create_table_ladder)),
                    new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                        @Override
                        public void onBooleanValueSelected(NamedBoolean value, CompoundButton checkbox) {
                            getCurrentTableOptions().ladder = false;
                        }
                    });
            ladder.setEnabled(false);
        } else {
            addBooleanValueSelector(
                    middleOptionsContainer,
                    new NamedBoolean(getCurrentTableOptions().ladder, getString(R.string.create_table_ladder)),
                    new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                        @Override
                        public void onBooleanValueSelected(NamedBoolean value, CompoundButton checkbox) {
                            getCurrentTableOptions().ladder = value.getVal();
                        }
                    });
        }
    }

    private void getInviteOptions() {
        addBooleanValueSelector(
                middleOptionsContainer,
                new NamedBoolean(getCurrentTableOptions().inviteOnly, getString(R.string.create_table_on_invitation_only)),
                new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                    @Override
                    public void onBooleanValueSelected(NamedBoolean value, CompoundButton checkbox) {
                        getCurrentTableOptions().inviteOnly = value.getVal();
                    }
                });
    }

    /**
     * Every branch assigns ratedGame, which the terms checkbox listener depends on. In a
     * tournament with getAccTournament true, rated starts off but stays editable; in a tournament
     * without it, rated is forced on and locked. Regular tables start from the stored value.
     */
    private void getRatedOptions(boolean isTournament) {
        if (isTournament) {
            if (BaseApplication.Companion.getInstance().getAccTournament()) {
                getCurrentTableOptions().ratingGame = false;
                ratedGame = addBooleanValueSelector(
                        middleOptionsContainer,
                        new NamedBoolean(getCurrentTableOptions().ratingGame, getString(R.string.create_table_rated_game)),
                        new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                            @Override
                            public void onBooleanValueSelected(NamedBoolean value, CompoundButton checkbox) {
                                getCurrentTableOptions().ratingGame = value.getVal();
                            }
                        });
            } else {
                getCurrentTableOptions().ratingGame = true;
                ratedGame = addBooleanValueSelector(
                        middleOptionsContainer,
                        new NamedBoolean(getCurrentTableOptions().ratingGame, getString(R.string.create_table_rated_game)),
                        new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                            @Override
                            public void onBooleanValueSelected(NamedBoolean value, CompoundButton checkbox) {
                                getCurrentTableOptions().ratingGame = true;
                            }
                        });
                ratedGame.setEnabled(false);
            }
        } else {
            ratedGame = addBooleanValueSelector(
                    middleOptionsContainer,
                    new NamedBoolean(getCurrentTableOptions().ratingGame, getString(R.string.create_table_rated_game)),
                    new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                        @Override
                        public void onBooleanValueSelected(NamedBoolean value, CompoundButton checkbox) {
                            getCurrentTableOptions().ratingGame = value.getVal();
                        }
                    });
        }
    }


    private void setCurrentContainer(boolean isTournament) {
        // The player comes from the TCP data provider; a null player is handled like one without
        // money access.
        Player player = getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer();

        if (player != null && player.isMoneyPlayer()) {
            buyTicketsContainer.setVisibility(View.GONE);

            // Price options depend on the tournament flag and feed both the checkbox listener and
            // the fee dialog.
            final List<PriceOption> availablePriceOptions = player.getAvailablePriceOptions(isTournament);
            // Price to preselect in the fee list: 0 for tournaments, 4 otherwise.
            int ticket = isTournament ? 0 : 4;

            int idx = 0;
            // Installs the checkbox listener and the fee dialog with the index of that price,
            // falling back to index 0 when no option has it.
            selectedMinimumTicket(availablePriceOptions, idx, ticket);
            onTermsButton();

            // Setting the checkbox here runs the listener installed above only if the checked
            // state actually changes.
            if (getCurrentTableOptions().cost == 0) {
                termsReadCheckBox.setChecked(false);
                feeButton.setText("");
                feeButton.setEnabled(false);

            } else {
                termsReadCheckBox.setChecked(true);
                feeButton.setText(getPriceOptionByCost(availablePriceOptions, getCurrentTableOptions().cost).getDescription());
                feeButton.setEnabled(true);
            }
            // In free-only mode the fee row is hidden, though its listeners remain wired.
            if (Mode.Companion.getCurrentMode() == Mode.ONLY_FREE) {
                feeContainer.setVisibility(View.GONE);
            }
        } else {
            // Players without money access get no fee controls, only the button to buy tickets.
            feeContainer.setVisibility(View.GONE);
            buyTicketsContainer.setVisibility(View.VISIBLE);

            Button buyTicketsButton = buyTicketsContainer.findViewById(R.id.button_buy_tickets);
            // Guests see the buy button but cannot press it; the click handler is still attached.
            if (HTTPClient.Companion.getInstance().isGuestPlayer()) {
                buyTicketsButton.setEnabled(false);
            }
            buyTicketsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyTickets();
                }
            });
        }
    }

    private void onTermsButton() {
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator().startWebViewActivity(WebViewActivity.INTENT_PARAM_USE_TERMS_URL);
            }
        });
    }

    /**
     * Binds the terms checkbox to the table cost: checking it applies the price at idx and locks
     * rated on, and unchecking it clears the cost.
     */
    private void isCheckedChangeListener(final int idx, final List<PriceOption> list) {
        termsReadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    // A null current player skips the balance check and goes straight to applying
                    // the fee.
                    if (client.getDataProvider().getCurrentPlayer() != null &&
                            client.getDataProvider().getCurrentPlayer().getTicketBalance() == 0f) {
                        // Unchecking here runs this listener again with false, which clears the
                        // cost and disables the fee button before the registration dialog opens.
                        termsReadCheckBox.setChecked(false);
                        String dialogTitle = getString(R.string.create_table_ticket_requares_reg);
                        showFullRegistrationRequaredDialog(dialogTitle);
                    } else {
                        // A paid table is always rated, so rated is forced on and locked while a
                        // fee is set.
                        ratedGame.setValue(true);
                        ratedGame.setEnabled(false);

                        feeButton.setEnabled(true);
                        // idx is the default index fixed when the listener was installed, so
                        // checking again resets the fee to that option even if another was picked
                        // in the dialog earlier.
                        PriceOption option = list.get(idx);
                        getCurrentTableOptions().cost = option.getPrice();
                        feeButton.setText(option.getDescription());
                    }

                } else {
                    // Rated is unlocked again only outside tournaments.
                    if (client.getDataProvider().getTournament() == null) ratedGame.setEnabled(true);
                    getCurrentTableOptions().cost = 0;

                    feeButton.setEnabled(false);
                    feeButton.setText("");

                }

            }
        });
    }

    // Picks the option with the needed price, keeping idx when none matches.
    private int selectedMinimumTicket(List<PriceOption> availablePriceOptions, int idx, int ticket) {
        // e.g. prices 2, 4, 10 with ticket 4 give idx 1; with no price equal to ticket, idx keeps
        // the value passed in.
        for (int i = 0; i < availablePriceOptions.size(); i++)
            if (availablePriceOptions.get(i).getPrice() == ticket) {
                idx = i;
                break;
            }
        isCheckedChangeListener(idx, availablePriceOptions);
        feeAlertDialog(idx, availablePriceOptions);
        return idx;
    }

    /**
     * The dialog is built once and reused on every fee button click; its selection starts at idx,
     * and picking an item sets the cost and the button text without changing the terms checkbox.
     */
    private void feeAlertDialog(final int idx, final List<PriceOption> availablePriceOptions) {
        final AlertDialog feeDialog = new AlertDialog.Builder(this)
                .setSingleChoiceItems(availablePriceOptions.toArray(new CharSequence[availablePriceOptions.size()]),
                        idx,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PriceOption option = availablePriceOptions.get(which);
                                getCurrentTableOptions().cost = option.getPrice();
                                feeButton.setText(option.getDescription());
                                dialog.dismiss();
                            }
                        })
                .create();

        feeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feeDialog.show();
            }
        });
    }

    public void buyTickets() {
        // Two events are logged for each click before the purchase flow starts.
        logEvent("buy_tickets_click");
        logEvent("buy_tickets_create_table");
        TicketPurchase purchaser = TicketPurchase.Companion.getInstance();
        purchaser.startBuyTickets(this, null);
    }

    /**
     * The OK button routes by account state: incomplete registration opens VIP signup, a complete
     * registration with an unconfirmed email opens signup confirmation, and otherwise it does
     * nothing more than dismiss. Cancel only dismisses.
     */
    protected void showFullRegistrationRequaredDialog(String dialogTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogTitle);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!HTTPClient.Companion.getInstance().isRegistrationComplete()) {

                    getNavigator().startVipSignupActivity();
                } else {
                    if (!HTTPClient.Companion.getInstance().isEmailConfirmed()) {
                        getNavigator().startConfirmSignupActivity(BaseCreateTableActivity.this);
                        dialog.dismiss();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the options to the caller with RESULT_OK and closes the screen; TableOptions must be
     * Serializable for the extra.
     */
    public void createTableClick(View v) {
        // The cost is saved too, but getDefaultTableOptions zeroes it on the next load.
        saveDefaultTableOptions(getCurrentTableOptions());

        Intent intent = new Intent(this, MainHallActivity.class);
        intent.putExtra(INTENT_EXTRA_TABLE_OPTIONS, getCurrentTableOptions());
        setResult(RESULT_OK, intent);
        finish();
    }
}
