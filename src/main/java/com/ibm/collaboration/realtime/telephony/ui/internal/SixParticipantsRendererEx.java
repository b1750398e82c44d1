/*
 * Shows up to six call participants as fixed-width columns in one horizontal row, and moves
 * keyboard focus among them. The constructor builds one CallParticipantRendererEx per participant,
 * with moderators at the front, and registers an arrow-key listener on the viewer. Focus sits on
 * one renderer, on either its livenames or its floor controls. setFocusedControl runs at
 * construction and on every paint; it refreshes the local moderator flag and seeds that focus.
 * InternalLayout places the columns in the same order as the renderer list.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.CallWindowHelper;
import com.ibm.collaboration.realtime.telephony.ui.utils.FontColorConstants;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class SixParticipantsRendererEx
  implements ICallParticipantsRenderer, PositionConstants, FontColorConstants
{
  private final CallParticipantsViewerEx _viewer;

  /**
   * List order is display order, left to right; moderators are inserted at index 0.
   */
  private List<CallParticipantRendererEx> _renderers;

  private final InternalLayout _layout;

  private CallParticipantRendererEx _selected;

  /**
   * Renderer holding keyboard focus; left and right moves carry its focus kind (livenames or floor
   * controls) to the next renderer.
   */
  private CallParticipantRendererEx _rendererFocused;
  private KeyListener _kl;
  /**
   * Refreshed by setFocusedControl; up and down moves do nothing while it is false.
   */
  private boolean _localusermoderator;

  public SixParticipantsRendererEx(CallParticipantsViewerEx viewer)
  {
    this._viewer = viewer;

    this._layout = new InternalLayout();

    this._renderers = new ArrayList();

	ParticipantInternal[] participants = this._viewer.getCallWindow().getHelper()
    .getParticipants();

    // With no participant list, falls back to the single other participant, rendered with
    // conferenceLayout false.
    if (participants.length > 0) {
      for (int i = 0; i < participants.length; i++) {
        addParticipantRenderer(participants[i], true);
      }
    } else {
      ParticipantInternal otherParticipant = this._viewer.getCallWindow().getHelper().getOtherParticipant();
      if (otherParticipant != null) {
        addParticipantRenderer(otherParticipant, false);
      }
    }

    // Seeds focus on the front renderer so the arrow keys have a starting point.
    setFocusedControl();

    this._kl = new KeyListener()
    {
      public void keyReleased(KeyEvent event)
      {
      }

      public void keyPressed(KeyEvent event)
      {

    	  // In a bidirectional (right-to-left) UI, left and right swap so the focus moves in the
    	  // same visual direction as the arrow.
    	  if( event.keyCode == SWT.ARROW_RIGHT){ // right
    		  if(!SwtUtils.isRunningBidiUI()){
    		  moveright();
    		  }else{
    			  moveleft();
    		  }
          }else if( event.keyCode == SWT.ARROW_LEFT){  // left
        	  if(!SwtUtils.isRunningBidiUI()){
	    		  moveleft();
	    		  }else{
	    			  moveright();
	    		  }
          }else if( event.keyCode == SWT.ARROW_DOWN){  // down
              movedown();
          } else if( event.keyCode == SWT.ARROW_UP){
        	  moveup();  // up
          }
        // Redraws after every key press, handled or not, so focus highlights change on screen.
        SixParticipantsRendererEx.this._viewer.redraw();
      }
    };
    this._viewer.addKeyListener(this._kl);
  }

  public ParticipantInternal getSelectedParticipant()
  {
    return this._selected != null ? this._selected.getParticipant() : null;
  }

  public Layout getLayout() {
    return this._layout;
  }

  public void paint(GC gc) {
	// Re-run on each paint because participants can be added after construction and the moderator
	// status can change.
	setFocusedControl();
    for (CallParticipantRendererEx renderer : this._renderers)
    {
      renderer.paint(gc);
    }

  }

  public void participantAdded(ParticipantInternal participant)
  {
    addParticipantRenderer(participant, true);
  }

  public boolean isSupported(ParticipantInternal[] participants)
  {
    // Accepts 0 to 6 participants; null or seven or more are rejected.
    if ((participants == null) || (participants.length >= 7))
      return false;
    return true;
  }

  public boolean isSupportedOnGoingCall()
  {
    return false;
  }

  public void dispose() {
    for (CallParticipantRendererEx renderer : this._renderers)
    {
      renderer.dispose();
    }

    this._renderers.clear();
    // After this the list is null; only getParticipantCanvas and computeSize check for that.
    this._renderers = null;

    this._viewer.removeKeyListener(this._kl);
    this._kl = null;
  }

  public void preserveVideoCanvasesOnDispose(boolean preserve)
  {
  }

  public CallParticipantCanvas getParticipantCanvas(String participantId)
  {
    if (this._renderers != null) {
      for (CallParticipantRendererEx renderer : this._renderers) {
        // Matches the id case-sensitively, unlike getParticipantRenderer, which ignores case.
        if (renderer.getParticipant().getId().equals(participantId)) {
          return renderer.getCanvas();
        }
      }
    }
    return null;
  }

  private void addParticipantRenderer(ParticipantInternal participant, boolean conferenceLayout)
  {
    if (participant != null) {
      CallParticipantRendererEx participantRenderer = getParticipantRenderer(participant);
      // A participant whose id already has a renderer (ignoring case) updates that renderer in
      // place instead of adding a duplicate.
      if (participantRenderer == null)
      {
        boolean incomingCall = this._viewer.getCallWindow()
          .isIncomingCall();

        CallParticipantRendererEx renderer = new CallParticipantRendererEx(this._viewer, participant, incomingCall, conferenceLayout);
        // The front slot is also where setFocusedControl puts the initial focus.
        if (participant.isModerator()) {
          this._renderers.add(0, renderer);
        }
        else
        {
          this._renderers.add(renderer);
        }
        // Runs the internal layout first so the renderer rectangles are current, then relays out
        // the viewer itself.
        this._layout.layout(this._viewer, true);
        this._viewer.layout(true);
      } else {
        participantRenderer.setParticipant(participant);
        participantRenderer.setConferenceLayout(conferenceLayout);
      }
    }
  }

  private boolean hasRendererAlready(ParticipantInternal participant) {
    boolean found = false;
    CallParticipantRendererEx renderer = null;
    for (Iterator iterator = this._renderers.iterator(); iterator.hasNext(); ) { renderer = (CallParticipantRendererEx)iterator.next();
      if (renderer.getParticipant().getId().equalsIgnoreCase(
        participant.getId()))
      {
        found = true;
        break;
      }
    }
    return found;
  }

  private CallParticipantRendererEx getParticipantRenderer(ParticipantInternal participant) {
    CallParticipantRendererEx renderer = null;
    for (Iterator iterator = this._renderers.iterator(); iterator.hasNext(); ) { renderer = (CallParticipantRendererEx)iterator.next();
      if (renderer.getParticipant().getId().equalsIgnoreCase(
        participant.getId())) {
        return renderer;
      }
    }
    return null;
  }
  /**
   * Up and down both toggle between the same two targets, so up just delegates.
   */
  protected void moveup(){
	  movedown();
  }
  protected void movedown(){


	  if( !_localusermoderator || _rendererFocused == null)
		  return;

	  if( _rendererFocused.allowsVerticalMovement()){
		  boolean floor = _rendererFocused.isFocusedFloorControls();
		  boolean livename = _rendererFocused.isFocusedLivenames();

		  // Both flags are read before either is changed, so the second branch tests the original
		  // state and does not undo the first; with neither focused, nothing changes.
		  if( floor){
			  _rendererFocused.setFocusedFloorControls(false);
			  _rendererFocused.setFocusedLivenames(true);
		  }
		  if( livename){
			  _rendererFocused.setFocusedFloorControls(true);
			  _rendererFocused.setFocusedLivenames(false);
		  }
		  // -1 is SWT's ACC.CHILDID_SELF, which reports focus on the viewer itself.
		  _viewer.getAccessible().setFocus(-1);
	  }
  }
  protected void moveleft(){
	  if( _rendererFocused == null)
		  return;
	  int cnt = _renderers.size();
	  int idx = _renderers.lastIndexOf(_rendererFocused);
	  boolean floor = _rendererFocused.isFocusedFloorControls();
	  boolean livename = _rendererFocused.isFocusedLivenames();

	  _rendererFocused.setFocusedFloorControls(false);
	  _rendererFocused.setFocusedLivenames(false);

	  CallParticipantRendererEx r2moveto = null;
	  // Wraps around: with 3 renderers, moving left from index 0 lands on index 2.
	  if( idx==0){
		  r2moveto = _renderers.get(cnt-1);
	  }else{
		  r2moveto = _renderers.get(idx-1);
	  }
	  // If floor controls were focused and the target has no vertical movement, focus jumps to the
	  // last renderer instead. For example, with 4 renderers, focus on floor controls at index 2,
	  // and index 1 lacking vertical movement, focus lands on index 3.
	  if( !r2moveto.allowsVerticalMovement()  && floor){
		  r2moveto = _renderers.get(cnt-1);
	  }

	  _rendererFocused = r2moveto;

	  // Carries the focus kind over to the new renderer.
	  _rendererFocused.setFocusedFloorControls(floor);
	  _rendererFocused.setFocusedLivenames(livename);
	  _viewer.getAccessible().setFocus(-1);

  }
  protected void moveright(){
	  if( _rendererFocused == null)
		  return;

	  int cnt = _renderers.size();
	  int idx = _renderers.lastIndexOf(_rendererFocused);
	  boolean floor = _rendererFocused.isFocusedFloorControls();
	  boolean livename = _rendererFocused.isFocusedLivenames();

	  _rendererFocused.setFocusedFloorControls(false);
	  _rendererFocused.setFocusedLivenames(false);

	  CallParticipantRendererEx r2moveto = null;
	  // Moving right from the last renderer wraps to index 0.
	  if( idx<cnt-1){
		  r2moveto = _renderers.get(idx+1);
	  }else{
		  r2moveto = _renderers.get(0);
	  }
	  // Floor-control focus skips a target without vertical movement and goes to index 1. For
	  // example, with 3 renderers, moving right from index 2 to index 0, which lacks vertical
	  // movement, ends on index 1.
	  if( !r2moveto.allowsVerticalMovement() && floor){
		  r2moveto = _renderers.get(1);
	  }

	  _rendererFocused = r2moveto;

	  _rendererFocused.setFocusedFloorControls(floor);
	  _rendererFocused.setFocusedLivenames(livename);
	  _viewer.getAccessible().setFocus(-1);
  }

  public String getAccessibleText(){
	  String accessibletext = "";
	  // The last renderer with any focus wins; the result is an empty string when none has focus.
	  for( CallParticipantRendererEx r : _renderers ){
		 if( r.isFocusedFloorControls() || r.isFocusedLivenames() ){
			accessibletext = r.getFocusAccessibleText();
		 }
	  }
	  return 	accessibletext;
  }
  protected void setFocusedControl(){
		ParticipantInternal localparticipant = this._viewer.getCallWindow()
		.getHelper().getLocalParticipant();
		_localusermoderator = localparticipant == null ? false : localparticipant.isModerator();

	    // On the first call with renderers present, focus goes to the livenames of the front
	    // renderer.
	    if( !_renderers.isEmpty() && _rendererFocused==null){
		  _rendererFocused = _renderers.get(0);
		  _rendererFocused.setFocusedLivenames(true);
		  _rendererFocused.setFocusedFloorControls(false);
	    }
	    // A renderer without vertical movement can only have its livenames focused, so
	    // floor-control focus is reset.
	    if( _rendererFocused!=null && !_rendererFocused.allowsVerticalMovement()){
		  _rendererFocused.setFocusedLivenames(true);
		  _rendererFocused.setFocusedFloorControls(false);
	    }
  }
  private class InternalLayout extends Layout
  {
    private Point size;

    private InternalLayout()
    {
    }

    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
    {
      // 42 is the gap between columns; the height is fixed at 168.
      int x = 42;
      int y = 168;
      int cnt = SixParticipantsRendererEx.this._renderers == null ? 0 : SixParticipantsRendererEx.this._renderers.size();
      // Width is the columns plus the gaps plus 26 on each side; for 3 renderers: 318 + 84 + 52 =
      // 454.
      int width = 106 * cnt + x * (cnt - 1) + 26 + 26;
      return new Point(width, y);
    }

    protected void layout(Composite composite, boolean flushCache)
    {
      org.eclipse.swt.graphics.Rectangle area = composite.getClientArea();

      org.eclipse.swt.graphics.Rectangle crect = 
        new org.eclipse.swt.graphics.Rectangle(area.x, area.y, area.width, area.height);

      int lrmargin = 26;
      int tbmargin = 22;

      int x = 42;

      crect.x += lrmargin;
      crect.y += tbmargin;
      // Each column is 106 wide; the height loses the 22 top margin and 12 bottom margin.
      crect.width = 106;
      crect.height -= tbmargin + 12;

      for (Iterator iterator = SixParticipantsRendererEx.this._renderers.iterator(); iterator.hasNext(); ) { CallParticipantRendererEx renderer = (CallParticipantRendererEx)iterator.next();
        renderer.layout(crect, flushCache);
        // Each column steps 148 px, so columns start at offsets 26, 174 and 322 from the left.
        crect.x += 106 + x;
      }

      // The cached size uses the helper's participant count, not the renderer count.
      int cnt = SixParticipantsRendererEx.this._viewer.getCallWindow().getHelper().getParticipantCount();
      int width = 106 * cnt + x * (cnt - 1) + lrmargin + lrmargin;
      int height = tbmargin + crect.height + 12;
      // Fixed height, 134 + 22 + 12 = 168, matching computeSize.
      height = 134 + tbmargin + 12;

      if (this.size == null)
        this.size = new Point(width, height);
      else {
        this.size.x = width;
        this.size.y = height;
      }
    }

    protected boolean flushCache(Control control)
    {
      // Forwards the flush to every renderer; returning true reports that the cache was flushed.
      for (Iterator iterator = SixParticipantsRendererEx.this._renderers.iterator(); iterator.hasNext(); ) { CallParticipantRendererEx renderer = (CallParticipantRendererEx)iterator.next();
        renderer.flushCache();
      }

      return true;
    }
  }

  /**
   * Returns the live list itself, not a copy.
   */
  public List<CallParticipantRendererEx> getRenderers()
  {
    return this._renderers;
  }
}
