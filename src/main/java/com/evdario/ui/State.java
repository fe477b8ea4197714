/*
 * Serves as an abstract base Activity that keeps the most recently created, started or resumed
 * instance in the static currentState and builds a Handler in onCreate that forwards each message
 * to the subclass's onMessage. Subclasses plug in through hooks: a menu resource id given to the
 * constructor, updateMenuItems, and loadState/saveState, which receive the same Bundle across
 * recreation. The dialog helpers build AlertDialogs on currentState and report each button press
 * or cancel to a caller's Handler through Utils.sendMessage with the value 100 or 101. COUNT is
 * raised in onCreate and lowered in finalize, so it counts instances not yet garbage collected.
 */
package com.evdario.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.utils.Utils;
import com.evdario.Logger;
import com.evdario.R;

public abstract class State extends Activity
{
	/**
	 * Recreated in every onCreate with the no-argument constructor, so it is bound to the looper
	 * of the thread running onCreate, and messages posted to it reach onMessage on that thread.
	 */
	public Handler handler;
	/**
	 * Assigned in onCreate, onStart and onResume and never reset in onDestroy, so it holds
	 * whichever instance last ran one of those callbacks.
	 */
	public static State currentState;
	
	public void setNoTitle()
	{
	    // Window features must be requested before setContentView, so this has to run before any
	    // call to setView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public void setFullscreen()
	{
	}
	
	// utility data
	private static int COUNT = 0;
    /**
     * Receives every message sent to handler; anything it throws is caught and logged there rather
     * than reaching the message loop.
     */
    protected abstract void onMessage(Message msg);
    
	protected boolean isMainActivity;
	protected Menu currentMenu;
	/**
	 * The value -1 means no menu resource, and onCreateOptionsMenu then inflates nothing.
	 */
	protected int menuId = -1;
	
	protected View currentView;

	public State()
	{
		super();
		// Same default as the field, so subclasses built through this constructor show no options
		// menu.
		menuId = -1;
	}
	
	public State(int menuId)
	{
        super();
		this.menuId = menuId;
	}
	
	
    @Override
    public void onCreate(Bundle icicle)
    {
    	debug("---> onCreate() currentstate:" + currentState);
    	
		super.onCreate(icicle);

    	// Paired with the decrement in finalize; two creates followed by one finalize leave COUNT
    	// at 1.
    	COUNT++;
    	Logger.debugMemory(getClass().getSimpleName(), " CREATE " + COUNT);

		currentState = this;
		
    	// The Bundle is non-null only when the activity is rebuilt from state that
    	// onSaveInstanceState filled through saveState.
    	if (icicle != null)
    	{
            loadState(icicle);
    	} 
    	// Captured by the anonymous Handler so messages are routed to this instance.
    	final State state = this;
    	handler = new Handler()
    	{
            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    state.onMessage(msg);
                }
                catch (Throwable t)
                {
                    // Throwables from onMessage are logged and dropped, so a failing message does
                    // not end the activity.
                    Logger.debug("State", "Error", t);
                }
            }
        };
    }

    /**
     * 
     *  When the Activity is starting.
     */
    @Override
    protected void onStart()
    {
    	debug("---> onStart() setting view");
        super.onStart();
        currentState = this;

    }

	/**
     * 
     *  When the Activity is restarted.
     */
    @Override
    protected void onRestart()
    {
        debug("---> onReStart()");
        super.onRestart();
    }
    
        
    /**
     * 
     *  When the Activity is resumed.
     */
    @Override
    protected void onResume()
    {
        debug("---> onResume()");
        super.onResume();
        currentState = this;
    }
    
    
    /**
     * 
     *  When the Activity is paused.
     */
    @Override
    protected void onPause()
    {
    	debug("---> onPause()");
        super.onPause();
    }

    /**
     * 
     *  When the Activity is stopped.
     */
    @Override
    protected void onStop()
    {
    	debug("---> onStop()");
        super.onStop();
    }
    
    
   
    /**
     * 
     *  When the Activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
    	debug("---> onDestroy()");

    	// Any throwable from super.onDestroy or from the view cleanup is discarded silently, so
    	// onDestroy never throws.
    	try
        {
            super.onDestroy();
	    	Logger.debugMemory(this.getClass().getSimpleName(), " ON DESTROY");
	    	// Removing the last content view from its parent and dropping the reference lets the
	    	// view tree be released along with the activity.
	    	if(this.currentView != null){
	    		this.detachView(currentView);
	    		this.currentView.destroyDrawingCache();
	    		this.currentView = null;
	    	}
        }
        catch(Throwable t)
        {
        }
    }

    /**
     * Does nothing when a view with the same id is already in this activity's hierarchy. Otherwise
     * it first removes the view from any parent, because setContentView cannot add a view that
     * still has one.
     */
    public void setView(View view){	
    	
    	//check if view was already attached to this activity
    	if(this.findViewById(view.getId())==null){
    		
    		// Detach the view from any previous parent
    		this.detachView(view);
    		
    		// Show it and remember it as the current view
    		this.setContentView(view);
    		this.currentView = view;
    	}
    }
    
    
    //SETUP MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	debug("---> onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu);
        // Without a menu resource nothing is inflated and currentMenu stays null, but true is
        // still returned.
        if (menuId != -1)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(menuId, menu);
            currentMenu = menu;

            updateMenuItems(menu);
        }
        
        return true;
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu)
    {
        // Runs on every opening, so subclasses can refresh item state each time and not only when
        // the menu is first built.
        updateMenuItems(menu);
        return super.onMenuOpened(featureId, menu);
    }

    protected void updateMenuItems(final Menu menu)
    {
    }

    protected void detachView(View oldview)
    {
        // Assumes any parent is a ViewGroup; a null view or a view with no parent is left
        // untouched.
        if (oldview != null && oldview.getParent() != null)
        {
            ((ViewGroup)oldview.getParent()).removeView(oldview);
        }
    }
    
	@Override
	protected Dialog onCreateDialog(int type)
	{
		return null;
	}
	
	public void showMessageDialog (String messageText, DialogInterface.OnClickListener onClickListener)
	{
		messageDialogBtnOkOnClickListener = onClickListener;
		messageDialogTextString = messageText;
	}

	public void showMessageDialog (String messageText)
	{
		showMessageDialog(messageText, null);
	}
	
	public String getTextFromStringsID(int id)
	{
		return (String)(getResources().getText(id));
	}
	
	public void showMessageDialog (int textID)
	{
		messageDialogTextString = getTextFromStringsID(textID);
	}
	
	public void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener)
	{
		messageDialogTextString = messageText;
		confirmDialogOnClickListener = onClickListener;
		
	}
    
    // dialog state
    private DialogInterface.OnClickListener confirmDialogOnClickListener;
    private DialogInterface.OnClickListener messageDialogBtnOkOnClickListener;
    private String messageDialogTextString;
	    
	@Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();
        debug("onOptionsItemSelected() id=" + id);
        // Always false, so menu selection is left to the default processing and to subclass
        // overrides.
        final boolean result = false;

        return result;
    }
	

	protected void debug(String msg)
	{
	    Logger.debug(getClass().getSimpleName(), msg);
	}
	
	/**
	 * Sets the result code before finishing so the calling activity receives it in its
	 * onActivityResult.
	 */
	protected void finish(int resultCode)
	{
		setResult(resultCode);
		super.finish();
	}
	
	
	/**
	 * Declared final so every plain finish() call reports RESULT_OK through finish(int).
	 */
	@Override
    public final void finish()
	{
		finish(RESULT_OK);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Subclass values are written after the framework's own state into the Bundle that a later
        // onCreate passes to loadState.
        saveState(outState);
    }
    
    protected void loadState(final Bundle inState)
    {
    }
	
    protected void saveState(final Bundle outState)
    {
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		debug("###################################################### onActivityResult requestCode " + requestCode + " resultCode " + resultCode + " data " + data);
	}
	
    /**
     * The content string resource is parsed as HTML before display; pressing OK sends what with
     * 100 to destination.
     */
    public void showOkHtmlDialog(final Handler destination,
            final int what,
            final int titleId,
            final int contentId)
    {
        // The builder uses currentState rather than this as its context, so the dialog appears
        // over the most recently active State.
        new AlertDialog.Builder(currentState).setTitle(titleId)
                .setMessage(Html.fromHtml(this.getString(contentId)))
                .setPositiveButton(R.string.AlertButtonOk, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        Utils.sendMessage(destination, what, null, 100, 0);
                    }
                })
                .show();
    }

    public void showOkDialog(final Handler destination,
                             final int what,
                             final int titleId,
                             final int contentId)
    {
        // Same as the HTML variant but shows the string resource as plain text.
        new AlertDialog.Builder(currentState).setTitle(titleId)
                .setMessage(contentId)
                .setPositiveButton(R.string.AlertButtonOk, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        Utils.sendMessage(destination, what, null, 100, 0);
                    }
                })
                .show();
    }

    public void showOkDialog(final Handler destination,
                             final int what,
                             final int titleId,
                             final String contentId)
    {
        // Overload that takes the message text itself instead of a resource id.
        new AlertDialog.Builder(currentState).setTitle(titleId)
                .setMessage(contentId)
                .setPositiveButton(R.string.AlertButtonOk, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        Utils.sendMessage(destination, what, null, 100, 0);
                    }
                })
                .show();
    }

    public void showContinueDialog(final Handler destination,
                                   final int what,
                                   final int titleId,
                                   final int contentId)
    {
        // Behaves like showOkDialog but labels the single button Continue.
        new AlertDialog.Builder(currentState).setTitle(titleId)
                .setMessage(contentId)
                .setPositiveButton(R.string.AlertButtonContinue, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        Utils.sendMessage(destination, what, null, 100, 0);
                    }
                })
                .show();
    }

    public void showRetryDialog(final Handler destination,
                                final int what,
                                final int titleId,
                                final int contentId)
    {
        // Cancelling and pressing Retry both send 100, so the destination cannot tell them apart
        // and reacts to both the same way.
        new AlertDialog.Builder(currentState).setTitle(titleId)
                .setMessage(contentId)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        Utils.sendMessage(destination, what, null, 100, 0);
                    }
                })
                .setPositiveButton(R.string.AlertButtonRetry, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        Utils.sendMessage(destination, what, null, 100, 0);
                    }
                })
                .show();
    }

    public void showYesNoDialog(final Handler destination,
                                final int what,
                                final int titleId,
                                final int contentId)
    {
        // Yes sends 100, while No and cancelling (for example the back key) both send 101, so any
        // dismissal other than Yes counts as a refusal.
        new AlertDialog.Builder(currentState).setTitle(titleId)
                .setMessage(contentId)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        Utils.sendMessage(destination, what, null, 101, 0);
                    }
                })
                .setPositiveButton(R.string.AlertButtonYes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        Utils.sendMessage(destination, what, null, 100, 0);
                    }
                })
                .setNegativeButton(R.string.AlertButtonNo, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        Utils.sendMessage(destination, what, null, 101, 0);
                    }
                })
                .show();
    }

    public void showDialog(final Handler destination,
            final int what,
            final int titleId,
            final int contentId,
            final int textId1,
            final int textId2)
	{
		// Same mapping as showYesNoDialog, with button labels chosen by the caller: textId1 sends
		// 100, textId2 or cancel sends 101.
		new AlertDialog.Builder(currentState).setTitle(titleId)
			.setMessage(contentId)
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dialog)
				{
			        Utils.sendMessage(destination, what, null, 101, 0);
				}
			})
			.setPositiveButton(textId1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
			        Utils.sendMessage(destination, what, null, 100, 0);
				}
			})
			.setNegativeButton(textId2, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
				    Utils.sendMessage(destination, what, null, 101, 0);
				}
			})
			.show();
	}
    
    @Override
    protected void finalize() throws Throwable
    {
        // Runs only when the collector finalizes the object, so COUNT can stay above the number of
        // live activities for some time after onDestroy.
        COUNT--;
        Logger.debugMemory(this.getClass().getSimpleName(), " finalize() COUNT=" + COUNT);
        super.finalize();
    }

}
