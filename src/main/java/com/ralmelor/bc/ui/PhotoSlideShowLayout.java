/*
 * Shows the active kid's photo statuses in a swipeable ViewPager, with a caption, a position
 * subtitle and an approval marker for the current photo, plus a popup menu to edit its text or
 * date, share it, or delete it. onCreate loads listPhotos, finds the requested status and starts
 * the pager at a large virtual position. From then on viewPagerIndex is the shared state: the page
 * listener and the arrow buttons update it, and getIndex reduces it modulo the list size to find
 * the current photo. Edits and deletes change listPhotos in place, queue the change on the kid's
 * local info, then call reloadAll to refresh the adapter and caption. Sharing first loads the
 * bitmap through the application image loader, and the holder's callback then starts the email,
 * tweet, share or Facebook action.
 */
package com.ralmelor.bc.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.ImageLoader;
import com.ralmelor.bc.utils.ImageLoaderViewHolder;
import com.ralmelor.widgets.ActionItem;
import com.ralmelor.widgets.DateTimePicker;
import com.ralmelor.widgets.QuickAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

public class PhotoSlideShowLayout extends BCActivity {
    
    /**
     * Photos of the active kid, handed to the adapter and read by every handler; initListPhotos
     * always assigns a list, which may be empty.
     */
    private List<BCStatus> listPhotos;
    /**
     * Start position within listPhotos, taken from the "Status" extra; getIndex does not read this
     * field, so after onCreate the current photo comes from viewPagerIndex.
     */
    private int index;
    private PhotoSlideShowAdapter adapter;
    private ViewPager viewPager;
    /**
     * Virtual pager position, which can run past the list size; with 5 photos a value of 103 means
     * photo 103 % 5 = 3.
     */
    private int viewPagerIndex;
    
    /**
     * Share codes passed through shareCurrentImage to the image holder; in setImage any code other
     * than email, tweet or share ends up posting to Facebook.
     */
    static int SHARETYPE_EMAIL = 1; 
    static int SHARETYPE_TWEET = 2;
    static int SHARETYPE_FB = 3;
    static int SHARETYPE_SHARE = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoslideshowlayout);
       
        initListPhotos();
        
        // Without extras, or with an empty list, index keeps its default of 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            BCStatus status = (BCStatus) extras.getSerializable("Status");
            if (status != null && listPhotos != null && !listPhotos.isEmpty()) {
                index = listPhotos.indexOf(status);
            }
        }
        
        viewPager = (ViewPager) findViewById(R.id.photoSlideShow);
        adapter = new PhotoSlideShowAdapter(this, listPhotos);
        viewPager.setAdapter(adapter);
        
        viewPager.setOffscreenPageLimit(1);
        // Example: 4 photos and index 2 give 82, and 82 % 4 = 2 shows the same photo with 80
        // positions to its left. An empty list gives 0.
        viewPagerIndex = index + listPhotos.size() * 20;    // Hack to allow left swipe at first position
        viewPager.setCurrentItem(viewPagerIndex);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int index) {
                // The listener reports the virtual position, so it is reduced to a list index and
                // also stored, so that getIndex and the arrow buttons follow swipes.
                setIndex(index % getListPhotos().size());
                setViewPagerIndex(index);
                updateText();
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int arg0) {
                
            }
        });
        
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prevPhoto);
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Moves the virtual position one step back; the page listener then refreshes the
                // caption.
                decrementeIndex();
            }
        });
        
        
       ImageButton buttonNext = (ImageButton) findViewById(R.id.nextPhoto);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Moves the virtual position one step forward; the page listener then refreshes
                // the caption.
                incrementeIndex();
            }
        });
        
        ImageButton buttonAction = (ImageButton) findViewById(R.id.share);
        buttonAction.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The menu is built again on each tap, so the optional Twitter and share items
                // follow the current preference values.
                final QuickAction menu = new QuickAction(v);

                //ADD ACTION
                ActionItem changeText = new ActionItem();
                changeText.setTitle(BCUtils.getLabel(R.string.changeTitle));
                changeText.setIcon(getResources().getDrawable(R.drawable.edit_icon));
                changeText.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                        doChangeText();
                    }
                });
                
                ActionItem changeDate = new ActionItem();
                changeDate.setTitle(BCUtils.getLabel(R.string.changeDate));
                changeDate.setIcon(getResources().getDrawable(R.drawable.date_and_time_clock_icon));
                changeDate.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                        doChangeDate();
                    }
                });
                
                ActionItem email = new ActionItem();
                email.setTitle(BCUtils.getLabel(R.string.sendViaEmail));
                email.setIcon(getResources().getDrawable(R.drawable.email));
                email.setOnClickListener(new View.OnClickListener() {
                  
                  @Override
                  public void onClick(View v) {
                      menu.dismiss();
                      shareCurrentImage(SHARETYPE_EMAIL);
                  }
                });
                
                ActionItem facebook = new ActionItem();
                facebook.setTitle(BCUtils.getLabel(R.string.postToFacebook));
                facebook.setIcon(getResources().getDrawable(R.drawable.facebook));
                facebook.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                        shareCurrentImage(SHARETYPE_FB);
                    }
                });
                
                menu.addActionItem(changeText);
                menu.addActionItem(changeDate);
                // A blank ActionItem is added between the edit items and the share items, and
                // again before Delete.
                menu.addActionItem(new ActionItem());
                menu.addActionItem(email);
                menu.addActionItem(facebook);
                
                if (BCPreferences.isTwitterFeatureAvailable()) {
                    ActionItem twitter = new ActionItem();
                    twitter.setTitle(BCUtils.getLabel(R.string.Tweet));
                    twitter.setIcon(getResources().getDrawable(R.drawable.twitter));
                    twitter.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            menu.dismiss();
                            shareCurrentImage(SHARETYPE_TWEET);
                        }
                    });
                    menu.addActionItem(twitter);
                }
                
                if (BCPreferences.isNewShareFeatureAvailable()) {
                    ActionItem share = new ActionItem();
                    share.setTitle(BCUtils.getLabel(R.string.settingsShareTitle));
                    share.setIcon(getResources().getDrawable(R.drawable.social_share));
                    share.setOnClickListener(new View.OnClickListener() {
                      
                      @Override
                      public void onClick(View v) {
                          menu.dismiss();
                          shareCurrentImage(SHARETYPE_SHARE);
                      }
                    });
                    menu.addActionItem(share);
                }
                
                ActionItem delete = new ActionItem();
                delete.setTitle(BCUtils.getLabel(R.string.Delete));
                delete.setIcon(getResources().getDrawable(R.drawable.delete_red));
                delete.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                        doDelete();
                    }
                });
                
                menu.addActionItem(new ActionItem());
                menu.addActionItem(delete);
                menu.setAnimStyle(5);
                
                menu.show();
            }
        });
        
        // Facebook share
        ImageButton buttonFacebook = (ImageButton) findViewById(R.id.facebookPhoto);
        buttonFacebook.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View arg0) {
              shareCurrentImage(SHARETYPE_FB);
          }
        });
        
        // The listener was attached after the first setCurrentItem, so it did not run for the
        // starting page and the first caption has to be filled here.
        updateText();
    }
    
    /**
     * Rebuilds listPhotos from the active kid's local info; with no active kid or no local info
     * the list stays empty.
     */
    public void initListPhotos() {
        BCKid kid = BCKid.getActiveKid();
        BCKidLocalInfo localInfo = (kid == null ? null : kid.getLocalInfo());
        listPhotos = new ArrayList<BCStatus>();
        if (localInfo != null) {
            listPhotos.addAll(localInfo.getListForCategory(1000, true));
        }
    }
    
    public void updateText() {
        BCStatus status = null;
        // This local index shadows the field. The range check means an empty list leaves both text
        // views unchanged.
        int index = getIndex();
        if (index >= 0 && index < listPhotos.size()) {
            status = listPhotos.get(index);
        }
        if (status != null) {
            TextView txtView = (TextView) findViewById(R.id.photoText);
            TextView subTxtView = (TextView) findViewById(R.id.photoSubtext);
            
            String title = "";
            if (status.text != null) {
                title = status.text;
            }
            
            Date statusDate = BCDateUtils.getDateWithDayTimeStamp(status.startDate,status.startTime);
            String statusDateStr = BCDateUtils.formatDateTimeForButton(statusDate, false);
            // The subtitle is built from the photo date, the 1-based position and the total; the
            // third of five photos passes 3 and 5.
            String subtitle = String.format(BCUtils.getLabel(R.string.PhotoSubTitle), statusDateStr, getIndex() + 1, listPhotos.size());
            
            txtView.setText(title);
            subTxtView.setText(subtitle);
            
            // A positive na shows the approval layout; otherwise it is set to GONE, so it takes no
            // space.
            if (status.na > 0) {
                findViewById(R.id.photoApprovalLayout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.photoApprovalLayout).setVisibility(View.GONE);
            }
        }
    }
    
    public void incrementeIndex() {
        viewPagerIndex++;
        viewPager.setCurrentItem(viewPagerIndex);
    }
    
    /**
     * The virtual position never drops below 0. Since the pager starts at size * 20, that floor is
     * far from the starting page.
     */
    public void decrementeIndex() {
        if (viewPagerIndex > 0) {
            viewPagerIndex--;
        }
        viewPager.setCurrentItem(viewPagerIndex);
    }
    
    /**
     * Only writes the field; getIndex derives the position from viewPagerIndex instead.
     */
    public void setIndex(int index) {
        this.index = index;
    }
    
    public void doShare(Bitmap photo) {
        BCUtils.share(this, photo);
    }
    
    /**
     * The tweet uses the current photo's caption as its text.
     */
    public void doTweet(Bitmap photo) {
        BCStatus status = listPhotos.get(getIndex());
        TwitterActivity.Tweet(this, status.text, photo);
    }

    public void doFacebook(Bitmap photo) {
        FacebookActivity.postToFacebook(this, photo);
    }

    /**
     * Builds an ACTION_SEND intent addressed to the kid's caregivers other than the active user,
     * with the caption as its subject, attaches the bitmap when there is one, and opens a chooser.
     */
    public void doEmail(Bitmap photo) {
        final Intent emailIntent = new Intent();

        emailIntent.setType("image/jpg");

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                BCUser.getActiveUser().getActiveKid().getEmailListOfCaregiversExceptMe(BCUser.getActiveUser()));

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, listPhotos.get(getIndex()).text);
        
        emailIntent.setAction(android.content.Intent.ACTION_SEND);

        if (photo != null) {
            BCUtils.addImageToEmail(this, "photo.jpg", photo, emailIntent, 100);
        }

        startActivity(Intent.createChooser(emailIntent, BCUtils.getLabel(R.string.pleaseWait)));
    }

    /**
     * Asks for confirmation, then removes the current photo, queues it for deletion and either
     * closes the activity or refreshes the views.
     */
    public void doDelete() {
        BCUtils.showYesNoAlert(this,
                BCUtils.getLabel(R.string.ConfirmDeleteStatus),
                BCUtils.getLabel(R.string.Confirm),
                new DialogInterface.OnClickListener() {
            
                    public void onClick(DialogInterface dialog, int which) {
                        
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            BCStatus status = getListPhotos().get(getIndex());
                            // This is checked before the removal, because afterwards the size
                            // would be 0 and the list could no longer tell a last photo apart.
                            boolean lastPhoto = (getListPhotos().size() == 1);
                            
                            // viewPagerIndex is not changed, so getIndex maps it with the new
                            // size. With 5 photos and position 102, photo 2 is removed, and 102 %
                            // 4 = 2 now points at the photo that used to be 3.
                            getListPhotos().remove(status);
                            
                            BCUser.getActiveUser().getActiveKid()
                            .getLocalInfo().addEntryToDelete(
                                    status);
                            
                            if (lastPhoto) {
                                finish();
                            } else {
                                reloadAll();
                            }
                        }
                    }
                });
    }
    
    /**
     * Only starts loading the current photo's image; the share action runs from the holder's
     * setImage callback once a bitmap arrives.
     */
    void shareCurrentImage(int shareType) {
        
        String fileName = null;
        fileName = listPhotos.get(getIndex()).photoGetImageUrl();
        
        PhotoSlideshowImageLoaderHolder img = new PhotoSlideshowImageLoaderHolder(this, shareType);
        BCApplication.getImageLoader().DisplayImage(fileName, img);
    }
    
    /**
     * Opens a date-and-time dialog seeded with the photo's timestamp. OK passes the picked value
     * to onDateChanged, and Cancel cancels the dialog.
     */
    void doChangeDate() {
        
        final Dialog mDateTimeDialog = new Dialog(this);
        final RelativeLayout mDateTimeDialogView = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.date_time_dialog, null);
        final DateTimePicker mDateTimePicker = (DateTimePicker) mDateTimeDialogView.findViewById(R.id.DateTimePicker);
        
        // On screens wider than wlimit, the picker and the button row are both narrowed to wlimit;
        // narrower screens keep the widths from the layout.
        int w = this.getWindowManager().getDefaultDisplay().getWidth();
        int wlimit =  BCUtils.dpToPixel(480);   // Standard width to test
        if (w > wlimit) {
            ViewGroup.LayoutParams l1 = mDateTimePicker.getLayoutParams();
            l1.width  = wlimit;
            mDateTimePicker.setLayoutParams(l1);
            
            View view = mDateTimeDialogView.findViewById(R.id.ControlButtons);
            l1 = view.getLayoutParams();
            l1.width = wlimit;
            view.setLayoutParams(l1);
        }
        
        BCStatus bcStatus = getListPhotos().get(getIndex());
        Date dateWithDayTimeStamp = BCDateUtils.getDateWithDayTimeStamp(
                bcStatus.startDate, bcStatus.startTime);
        
        mDateTimePicker.setIs24HourView(BCDateUtils.isTimeFormat24h());
        
        // This deprecated Date constructor counts years from 1900 and months from 0.
        mDateTimePicker.setMinDate(new Date(100, 0, 1));
        // Falls back to the current time when the photo has no usable timestamp.
        mDateTimePicker.setDateTime(dateWithDayTimeStamp == null?new Date():dateWithDayTimeStamp);

        View.OnClickListener onOk = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked value is read before the dialog is dismissed and then handed on.
                Date newDate = mDateTimePicker.getDateTime().getTime();
                mDateTimeDialog.dismiss();
                onDateChanged(newDate);
            }
        };

        Button btn = (Button) mDateTimeDialogView.findViewById(R.id.SetDateTime);
        btn.setOnClickListener(onOk);
        btn = (Button) mDateTimeDialogView.findViewById(R.id.CancelDialog);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mDateTimeDialog.cancel();
            }
        });

        mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDateTimeDialog.setContentView(mDateTimeDialogView);
        mDateTimePicker.setIs24HourView(BCDateUtils.isTimeFormat24h());
        mDateTimeDialog.show();
    }
    
    /**
     * Writes the picked date and time into the current photo and queues it for sending together
     * with its old start date and end time. It then refreshes the views and moves the pager to the
     * photo's position in the list.
     */
    public void onDateChanged(Date date) {
        BCKid kid = BCUser.getActiveUser().getActiveKid();
        BCStatus status = listPhotos.get(getIndex());
        
        // The old values are captured before startDate and startTime are overwritten, because
        // addEntryToSend receives them alongside the changed status.
        long oldStartDate = status.startDate;
        long oldEndTime = status.getEndTime().getDateTS();
        
        status.startDate = BCDateUtils.getDayTimeStampFromDate(date);
        status.startTime = BCDateUtils.getTimeTimeStampFromDate(date);
        
        if (kid != null && status != null) {
            kid.getLocalInfo().addEntryToSend(status, oldEndTime, oldStartDate);
            reloadAll();
            getViewPager().setCurrentItem(getListPhotos().indexOf(status));
        }
    }
    
    /**
     * Prompts for a new caption, showing the current one when it is set. Save writes the text into
     * the photo and queues it for sending with its current end time and start date.
     */
    public void doChangeText() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final BCStatus status = listPhotos.get(getIndex());
 
        alert.setTitle(BCUtils.getLabel(R.string.changeTitle));
        if (status.text != null) {
            alert.setMessage(String.format(BCUtils.getLabel(R.string.changeTitleAlertMessage), status.text));
        }
        
        final EditText input = new EditText(this);
        alert.setView(input);
 
        alert.setPositiveButton(BCUtils.getLabel(R.string.Save), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          String value = input.getText().toString();
          BCKid kid = BCUser.getActiveUser().getActiveKid();
          // The photo is looked up again when Save is clicked, using the position at that moment.
          BCStatus statusToEdit = getListPhotos().get(getIndex());
          statusToEdit.text = value;
          
          if (kid != null && statusToEdit != null) {
              
              kid.getLocalInfo().addEntryToSend(statusToEdit, statusToEdit.getEndTime().getDateTS(), statusToEdit.startDate);
              reloadAll();
              getViewPager().setCurrentItem(getListPhotos().indexOf(statusToEdit));
          }
        }
        });
 
        alert.setNegativeButton(BCUtils.getLabel(R.string.Cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // Canceled.
        }
        });
 
        alert.show();
    }
    
    /**
     * Receives the loaded bitmap for one share request and passes it to the action chosen by
     * shareType.
     */
    class PhotoSlideshowImageLoaderHolder extends ImageLoaderViewHolder {
        PhotoSlideShowLayout layout;
        int shareType;
        
        public PhotoSlideshowImageLoaderHolder(PhotoSlideShowLayout activity, int type) {
            // Passes null to the base holder, so there is no view to display the image in; the
            // bitmap is only used for sharing.
            super(null);
            layout = activity;
            shareType = type;
        }

        @Override
        public void setError(ImageLoader loader, String fileName) {
            // A failed load is only logged, so nothing is shared.
            BCUtils.log(Level.INFO, "Error loading image " + fileName);
        }

        @Override
        public void setImage(Bitmap bm, ImageLoader imgLoader, String fileName) {
            // A null bitmap is ignored, so nothing is shared in that case either.
            if (bm != null) {
                BCUtils.log(Level.INFO, "PhotoSlideShow, new img - " + fileName);
                if (shareType == PhotoSlideShowLayout.SHARETYPE_EMAIL) {
                    doEmail(bm);
                } else if (shareType == PhotoSlideShowLayout.SHARETYPE_TWEET) {
                    doTweet(bm);
                } else if (shareType == PhotoSlideShowLayout.SHARETYPE_SHARE) { 
                    doShare(bm);
                } else {
                    doFacebook(bm);
                }
            }
            
        }

    }
    
    /**
     * Called after every list or status change: the adapter is notified first, then the caption is
     * refreshed for the current position.
     */
    public void reloadAll() {
        adapter.notifyDataSetChanged();
        updateText();
    }

    public List<BCStatus> getListPhotos() {
        return listPhotos;
    }

    public int getIndex() {
        // Maps the virtual pager position into listPhotos. An empty list returns 0, so there is no
        // modulo by zero; with 5 photos, 103 gives 3.
        return (listPhotos.size() == 0 ? 0 : viewPagerIndex % listPhotos.size());
    }

    public PhotoSlideShowAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(PhotoSlideShowAdapter adapter) {
        this.adapter = adapter;
    }
    
    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public int getViewPagerIndex() {
        return viewPagerIndex;
    }

    public void setViewPagerIndex(int viewPagerIndex) {
        this.viewPagerIndex = viewPagerIndex;
    }
    
}
