/*
 * Singleton that shows alert dialogs over the current BaseActivity and queues those it cannot show
 * yet. postMessage either presents a message at once or adds it to a small queue. The queue is
 * drained when an activity appears or when the shown dialog is dismissed. A message whose
 * targetActivity does not match the current activity waits in the queue. The shared fields
 * previousAlertTime and previousAlertActive block a new alert for 20 seconds while another is
 * marked active. Message and its subclasses build the dialog itself in showDialog, and
 * MessageBuilder assembles a Message with custom options.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syvavex.base.chat.ChatObject;
import com.syvavex.base.chat.QuickPhrase;
import com.syvavex.base.chat.Smiley;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.utils.Sharing;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public enum Messenger implements BaseActivity.OnCurrentActivityChangedListener {
   INSTANCE;

   /**
    * An active alert younger than this many milliseconds blocks the next one. An older one no
    * longer does, even if it is still open.
    */
   private static final long MIN_TIME_BEFORE_NEXT_ALERT = 20000L;
   /**
    * Messages waiting for a matching activity or for the block to lift. postMessage keeps it at
    * four entries at most, dropping the oldest first.
    */
   private Queue<Message> delayedMessages = new LinkedList<>();
   /**
    * Set when a dialog is created. Reset to 0/false on dismiss or when showDialog returns null.
    * Read together with previousAlertActive by presentMessageAsAlert.
    */
   private long previousAlertTime = 0L;
   private boolean previousAlertActive = false;
   /**
    * Last dialog created, kept so onActivityDidDisappear can dismiss it.
    */
   private AlertDialog dialog = null;

   public static Messenger getInstance() {
      return INSTANCE;
   }

   /**
    * Runs once, when the enum class is first used. Registers the singleton for activity
    * appear/disappear callbacks, so queued messages get flushed without callers doing anything.
    */
   private Messenger() {
      BaseActivity.addOnCurrentActivityChangedListener(this);
   }

   public void postMessage(String title, String message) {
      this.postMessage(title, message, false);
   }

   public void postMessage(String title, String message, boolean isUrgent) {
      // Plain message: no target activity, cancelable, and a null options list, so showDialog
      // gives it a single OK button.
      this.postMessage(new Messenger.Message(null, title, message, null, null, null, null, true), isUrgent);
   }

   public void postMessage(Messenger.Message pendingMessage) {
      this.postMessage(pendingMessage, false);
   }

   /**
    * Every path that does not show the message queues it. The cap is checked before adding: with
    * four queued the oldest is polled, so the count returns to four after the offer. With three
    * queued nothing is dropped.
    */
   public void postMessage(Messenger.Message message, boolean isUrgent) {
      BaseActivity currentActivity = BaseActivity.getCurrentActivity();
      if (currentActivity != null) {
         // Targeted at a different activity type: keep it until a matching activity appears.
         if (message.targetActivity != null && !message.targetActivity.isInstance(currentActivity)) {
            if (this.delayedMessages.size() > 3) {
               this.delayedMessages.poll();
            }

            this.delayedMessages.offer(message);
         } else if (!this.presentMessageAsAlert(currentActivity, message)) {
            if (this.delayedMessages.size() > 3) {
               this.delayedMessages.poll();
            }

            this.delayedMessages.offer(message);
         }
      } else {
         // With no activity on screen, an urgent message is also handed to NotificationService. It
         // is queued in either case.
         if (isUrgent) {
            NotificationService.setNotificationText(message.title, message.message);
         }

         if (this.delayedMessages.size() > 3) {
            this.delayedMessages.poll();
         }

         this.delayedMessages.offer(message);
      }

   }

   /**
    * Returns false only when blocked: a dialog is marked active and was shown less than 20000 ms
    * ago. Example: alert shown at t=0; a message at t=5000 is blocked, while one at t=25000 is
    * shown even if the first is still open. In all other cases it returns true, including when the
    * current activity is finishing and nothing is shown, so callers treat the message as handled.
    */
   private boolean presentMessageAsAlert(final Context context, final Messenger.Message message) {
      long currentTime = System.currentTimeMillis();
      if (this.previousAlertActive && currentTime - this.previousAlertTime < MIN_TIME_BEFORE_NEXT_ALERT) {
         Log.d("Blocking message: " + message.title);
         return false;
      } else {
         Log.d("Presenting message: " + message.title);
         // The dialog is built on the passed context, but only while the current activity exists
         // and is not finishing.
         if (!(BaseActivity.getCurrentActivity() == null || BaseActivity.getCurrentActivity().isFinishing())) {
            this.dialog = message.showDialog(context);
            if (this.dialog != null) {
               this.previousAlertTime = System.currentTimeMillis();
               this.previousAlertActive = true;
               // Applied after showDialog, so it overrides the builder's setCancelable(true) that
               // a cancel listener causes.
               this.dialog.setCancelable(message.isCancelable);
               // Dismissal lifts the block and immediately tries the next queued message on
               // whatever activity is current at that moment.
               this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  public void onDismiss(DialogInterface dialog) {
                     Log.d("Alert dismissed");
                     Messenger.this.previousAlertTime = 0L;
                     Messenger.this.previousAlertActive = false;
                     Messenger.this.presentNextPendingMessage(BaseActivity.getCurrentActivity());
                  }
               });
            } else {
               // No dialog was created, so clear the block and leave later messages free to show.
               this.previousAlertTime = 0L;
               this.previousAlertActive = false;
            }
         }

         return true;
      }
   }

   /**
    * Shows queued messages in order until one is blocked. Messages targeting another activity
    * are skipped and stay queued. A message is removed only after it is accepted, so a blocked
    * message stays in the queue.
    */
   private void presentNextPendingMessage(Context context) {
      // A null context, for example when no activity is current at dismissal, leaves the queue
      // untouched.
      if (context != null) {
         Iterator<Messenger.Message> iterator = this.delayedMessages.iterator();
         while(iterator.hasNext()) {
            Messenger.Message message = iterator.next();
            if (message.targetActivity != null && !message.targetActivity.isInstance(context)) {
               continue;
            }

            // Once a dialog is created, previousAlertActive is true and almost no time has passed.
            // The next matching message is therefore blocked and the loop returns, leaving the
            // rest queued until that dialog is dismissed.
            if (!this.presentMessageAsAlert(context, message)) {
               return;
            }

            // Removing through the iterator keeps the ongoing iteration valid.
            iterator.remove();
         }
      }
   }

   /**
    * Flushes waiting messages into the activity that just appeared.
    */
   public void onActivityDidAppear(AppCompatActivity activity) {
      this.presentNextPendingMessage(activity);
   }

   /**
    * Dismissing fires the dismiss listener set in presentMessageAsAlert, which clears the block
    * and tries the next message. Any exception from dismiss is ignored.
    */
   public void onActivityDidDisappear() {
      if (this.dialog != null) {
         try {
            this.dialog.dismiss();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Collects dialog settings. Options keep the order in which they were added, and that order
    * decides their button or list position in showDialog.
    */
   public static class MessageBuilder {
      private String title;
      private String message;
      private List<Messenger.Option> options = new LinkedList<>();
      private Class<? extends Activity> targetActivity;
      private String checkboxTitle;
      private CompoundButton.OnCheckedChangeListener checkboxListener;
      private DialogInterface.OnCancelListener cancelListener;
      private boolean isCancelable = true;

      public Messenger.MessageBuilder setTargetActivity(Class<? extends Activity> targetActivity) {
         this.targetActivity = targetActivity;
         return this;
      }

      public Messenger.MessageBuilder setTitle(String title) {
         this.title = title;
         return this;
      }

      public Messenger.MessageBuilder setMessage(String message) {
         this.message = message;
         return this;
      }

      public Messenger.MessageBuilder addOption(String title, DialogInterface.OnClickListener listener) {
         Messenger.Option option = new Messenger.Option(title, listener);
         this.options.add(option);
         return this;
      }

      public Messenger.MessageBuilder addCheckbox(String checkboxTitle, CompoundButton.OnCheckedChangeListener listener) {
         this.checkboxTitle = checkboxTitle;
         this.checkboxListener = listener;
         return this;
      }

      public Messenger.MessageBuilder setCancelListener(DialogInterface.OnCancelListener cancelListener) {
         this.cancelListener = cancelListener;
         return this;
      }

      /**
       * Returns void, unlike the other setters, so it cannot sit in a call chain.
       */
      public void setCancelable(boolean isCancelable) {
         this.isCancelable = isCancelable;
      }

      /**
       * The Message constructor copies the options list, so later addOption calls do not change a
       * message already created.
       */
      public Messenger.Message create() {
         return new Messenger.Message(this.targetActivity, this.title, this.message, this.options, this.checkboxTitle, this.checkboxListener, this.cancelListener, this.isCancelable);
      }
   }

   public interface OnChatObjectSelectedListener {
      void onChatObjectSelected(ChatObject chatObject);
   }

   /**
    * One button or list entry: its label and the listener the dialog calls on click.
    */
   public static class Option {
      public final String title;
      public final DialogInterface.OnClickListener listener;

      private Option(String title, DialogInterface.OnClickListener listener) {
         this.title = title;
         this.listener = listener;
      }
   }

   /**
    * Fields are final except isCancelable and threeButtons. No constructor sets threeButtons, so
    * it stays false unless a caller assigns it.
    */
   public static class Message {
      public final Class<? extends Activity> targetActivity;
      public final String title;
      public final String message;
      public final List<Messenger.Option> options;
      public final CompoundButton.OnCheckedChangeListener checkboxListener;
      public final String checkboxTitle;
      public final DialogInterface.OnCancelListener cancelListener;
      public boolean isCancelable;
      public boolean threeButtons;

      public Message(Class<? extends Activity> targetActivity, String title, String message, List<Messenger.Option> options, String checkboxTitle, CompoundButton.OnCheckedChangeListener checkboxListener, DialogInterface.OnCancelListener cancelListener, boolean isCancelable) {
         this.targetActivity = targetActivity;
         this.title = title;
         this.message = message;
         // A null list stays null, which marks a plain message. Otherwise the list is copied into
         // a new ArrayList.
         if (options == null) {
            this.options = null;
         } else {
            this.options = new ArrayList<>(options);
         }

         this.checkboxListener = checkboxListener;
         this.checkboxTitle = checkboxTitle;
         this.cancelListener = cancelListener;
         this.isCancelable = isCancelable;
      }

      private boolean hasOptions() {
         return this.options != null && this.options.size() > 0;
      }

      /**
       * Only the listener decides; a checkbox title without a listener adds no checkbox.
       */
      private boolean hasCheckbox() {
         return this.checkboxListener != null;
      }

      /**
       * Buttons by option count: none gives one OK negative button; one gives a negative button;
       * two give negative then positive. Three give negative, neutral and positive only when
       * threeButtons is set. Any other count, such as three without threeButtons or four, becomes
       * a single-choice list with nothing preselected.
       */
      public AlertDialog showDialog(Context context) {
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         builder.setTitle(this.title);
         builder.setMessage(this.message);
         if (!this.hasOptions()) {
            builder.setNegativeButton(R.string.ok, (DialogInterface.OnClickListener)null);
         } else {
            Messenger.Option opt0;
            Messenger.Option opt1;
            Messenger.Option opt2;
            if (this.options.size() == 1) {
               opt0 = (Messenger.Option)this.options.get(0);
               builder.setNegativeButton(opt0.title, opt0.listener);
            } else if (this.options.size() == 2) {
               opt0 = (Messenger.Option)this.options.get(0);
               opt1 = (Messenger.Option)this.options.get(1);
               builder.setNegativeButton(opt0.title, opt0.listener);
               builder.setPositiveButton(opt1.title, opt1.listener);
            } else if (this.threeButtons && this.options.size() == 3) {
               opt0 = (Messenger.Option)this.options.get(0);
               opt1 = (Messenger.Option)this.options.get(1);
               opt2 = (Messenger.Option)this.options.get(2);
               builder.setNegativeButton(opt0.title, opt0.listener);
               builder.setNeutralButton(opt1.title, opt1.listener);
               builder.setPositiveButton(opt2.title, opt2.listener);
            } else {
               String[] titles = new String[this.options.size()];

               for(int i = 0; i < this.options.size(); ++i) {
                  titles[i] = ((Messenger.Option)this.options.get(i)).title;
               }

               // Tapping row i calls option i's listener with which = i, then closes the dialog.
               builder.setSingleChoiceItems(titles, -1, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     ((Messenger.Option)Message.this.options.get(which)).listener.onClick(dialog, which);
                     dialog.dismiss();
                  }
               });
            }
         }

         // A cancel listener makes the builder cancelable; postMessage later applies isCancelable
         // to the created dialog anyway.
         if (this.cancelListener != null) {
            builder.setCancelable(true);
            builder.setOnCancelListener(this.cancelListener);
         }

         AlertDialog dialog = builder.create();
         // The inflated checkbox becomes the dialog's custom view, wired to the stored title and
         // listener.
         if (this.hasCheckbox()) {
            CheckBox checkbox = (CheckBox)LayoutInflater.from(context).inflate(R.layout.alert_dialog_checkbox, (ViewGroup)null);
            checkbox.setText(this.checkboxTitle);
            checkbox.setOnCheckedChangeListener(this.checkboxListener);
            dialog.setView(checkbox);
         }

         // The cast requires context to be an AppCompatActivity. The dialog is returned even when
         // the activity is finishing and it was never shown.
         if (!((AppCompatActivity)context).isFinishing()) {
            dialog.show();
         }

         return dialog;
      }
   }

   /**
    * Dialog for picking a smiley or quick phrase. The chosen value goes to the listener and the
    * dialog closes. Its empty title, message and options leave the base class's button logic
    * unused.
    */
   public static class ChatObjectSelectionMessage extends Messenger.Message {
      private Messenger.OnChatObjectSelectedListener onChatObjectSelectedListener;
      /**
       * Assigned in showDialog before any button can be tapped, so the click handlers can dismiss
       * through it.
       */
      private AlertDialog dialog;

      public ChatObjectSelectionMessage(Messenger.OnChatObjectSelectedListener onChatObjectSelectedListener) {
         super(null, "", "", new LinkedList<>(), null, null, null, true);
         this.onChatObjectSelectedListener = onChatObjectSelectedListener;
      }

      /**
       * Adds a horizontal row (orientation 0) with weight sum 3 to parent, full width and wrapping
       * its height, and returns it.
       */
      private LinearLayout createNewSubblock(LinearLayout parent) {
         LinearLayout block = new LinearLayout(parent.getContext());
         block.setOrientation(0);
         block.setWeightSum(3.0F);
         parent.addView(block, -1, -2);
         return block;
      }

      /**
       * Each button has width 0 and weight 1 of the row's 3, so three buttons share a row equally.
       * Example: seven smileys give rows of 3, 3 and 1, with the last button taking a third of its
       * row.
       */
      private void createSmileyButtons(LinearLayout parent) {
         int i = 0;
         LinearLayout block = this.createNewSubblock(parent);
         Smiley[] smileys = Smiley.values();
         int count = smileys.length;

         for(int index = 0; index < count; ++index) {
            Smiley smiley = smileys[index];
            // three smileys per row
            if (i == 3) {
               block = this.createNewSubblock(parent);
               i = 0;
            }

            Button btn = new Button(parent.getContext());
            btn.setText(smiley.getDisplayedString());
            btn.setBackgroundResource(R.drawable.list_selector);
            // The tag carries the enum value, which the click handler casts to ChatObject.
            btn.setTag(smiley);
            // Unit 1 is density-independent pixels.
            btn.setTextSize(1, 24.0F);
            btn.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  Messenger.ChatObjectSelectionMessage.this.onChatObjectSelectedListener.onChatObjectSelected((ChatObject)view.getTag());
                  Messenger.ChatObjectSelectionMessage.this.dialog.dismiss();
               }
            });
            btn.setMinWidth(DIPConvertor.dptopx(100));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, DIPConvertor.dptopx(48));
            params.weight = 1.0F;
            block.addView(btn, params);
            ++i;
         }

      }

      /**
       * Stacks one full-width, 48 dp high button per quick phrase in parent.
       */
      private void createPhraseButtons(LinearLayout parent) {
         QuickPhrase[] phrases = QuickPhrase.values();
         int count = phrases.length;

         for(int index = 0; index < count; ++index) {
            QuickPhrase phrase = phrases[index];
            Button btn = new Button(parent.getContext());
            btn.setText(phrase.getDisplayedString());
            btn.setBackgroundResource(R.drawable.list_selector);
            btn.setTag(phrase);
            btn.setTextColor(parent.getContext().getResources().getColor(R.color.text_black));
            btn.setTextSize(1, 18.0F);
            btn.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  Messenger.ChatObjectSelectionMessage.this.onChatObjectSelectedListener.onChatObjectSelected((ChatObject)view.getTag());
                  Messenger.ChatObjectSelectionMessage.this.dialog.dismiss();
               }
            });
            parent.addView(btn, -1, DIPConvertor.dptopx(48));
         }

      }

      /**
       * Replaces the base layout with the chat_object_dialog view. It is cancelable, so back
       * closes it without a choice.
       */
      public AlertDialog showDialog(Context context) {
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         builder.setCancelable(true);
         LayoutInflater inflater = LayoutInflater.from(context);
         ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.chat_object_dialog, (ViewGroup)null);
         LinearLayout smileyBlock = (LinearLayout)rootView.findViewById(R.id.smileysBlock);
         this.createSmileyButtons(smileyBlock);
         LinearLayout quickPhraseBlock = (LinearLayout)rootView.findViewById(R.id.phrasesBlock);
         this.createPhraseButtons(quickPhraseBlock);
         builder.setView(rootView);
         this.dialog = builder.create();
         this.dialog.show();
         return this.dialog;
      }
   }

   /**
    * Win notice with an OK button and a share button that passes sharingObject to
    * Sharing.shareGameResults. Targeting BaseGameActivity makes postMessage hold it in the queue
    * until such an activity is current.
    */
   public static class TicketWinMessage extends Messenger.Message {
      private Sharing.SharingObject sharingObject;

      public TicketWinMessage(String title, String message, Sharing.SharingObject sharingObject) {
         super(BaseGameActivity.class, title, message, new LinkedList<>(), null, null, null, true);
         this.sharingObject = sharingObject;
      }

      public AlertDialog showDialog(Context context) {
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         builder.setTitle(this.title);
         builder.setPositiveButton(context.getString(R.string.ok), (DialogInterface.OnClickListener)null);
         builder.setNeutralButton("Share results", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               Sharing.shareGameResults(TicketWinMessage.this.sharingObject);
            }
         });
         LayoutInflater inflater = LayoutInflater.from(context);
         ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.coin_dialog, (ViewGroup)null);
         // The message text goes into the custom layout's text view instead of the dialog's own
         // message area.
         TextView messageView = (TextView)rootView.findViewById(R.id.messageView);
         messageView.setText(this.message);
         builder.setView(rootView);
         AlertDialog dialog = builder.create();
         dialog.show();
         return dialog;
      }
   }

   /**
    * Take/drop choice shown with a pip count. Targeting BaseActivity lets any BaseActivity
    * instance show it at once.
    */
   public static class DoubleMessage extends Messenger.Message {
      public final String pipCount;
      public final View.OnClickListener onTakeClicledListener;
      public final View.OnClickListener onDropClicledListener;
      public final View.OnClickListener onViewBoardClicledListener;

      public DoubleMessage(String title, String message, String pipCount, View.OnClickListener onTakeClicledListener, View.OnClickListener onDropClicledListener, View.OnClickListener onViewBoardClicledListener) {
         super(BaseActivity.class, title, message, new LinkedList<>(), null, null, null, true);
         this.pipCount = pipCount;
         this.onTakeClicledListener = onTakeClicledListener;
         this.onDropClicledListener = onDropClicledListener;
         this.onViewBoardClicledListener = onViewBoardClicledListener;
      }

      public AlertDialog showDialog(Context context) {
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         builder.setTitle(this.title);
         LayoutInflater inflater = LayoutInflater.from(context);
         ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.double_dialog, (ViewGroup)null);
         final TextView titleView = (TextView)rootView.findViewById(R.id.titleView);
         final Button take = (Button)rootView.findViewById(R.id.takeButton);
         final Button drop = (Button)rootView.findViewById(R.id.dropButton);
         final Button viewBoard = (Button)rootView.findViewById(R.id.viewBoardButton);
         TextView pipCount = (TextView)rootView.findViewById(R.id.pipCount);
         // Multiply color filters tint the take and drop button backgrounds.
         take.getBackground().setColorFilter(855703296, PorterDuff.Mode.MULTIPLY);
         drop.getBackground().setColorFilter(872349696, PorterDuff.Mode.MULTIPLY);
         builder.setView(rootView);
         // Cancelling, for example with back, is handled the same as choosing view board.
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               DoubleMessage.this.onViewBoardClicledListener.onClick(null);
            }
         });
         // Click handlers are attached after show, using the created dialog so each can close it.
         // Each then passes a null view to the caller's listener.
         final AlertDialog dialog = builder.create();
         dialog.show();
         titleView.setText(this.message);
         take.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               dialog.dismiss();
               DoubleMessage.this.onTakeClicledListener.onClick(null);
            }
         });
         drop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               dialog.dismiss();
               DoubleMessage.this.onDropClicledListener.onClick(null);
            }
         });
         viewBoard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               dialog.dismiss();
               DoubleMessage.this.onViewBoardClicledListener.onClick(null);
            }
         });
         pipCount.setText(this.pipCount);
         return dialog;
      }
   }
}
