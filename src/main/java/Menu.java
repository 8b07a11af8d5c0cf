import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists items vertically with an optional scroll arrow pair and two soft labels; reset must be
 * called after the items are appended and before painting or moving.
 */
public final class Menu 
{
  private static final Font labelFont = 
    Font.getFont ( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
  
  /* mode - 0: selection moves item by item, 1: the menu scrolls page by page
   */
  public        byte mode =           0;
 
  /* true - this menu is wrapable
   */
  public boolean    wrapAround =      true;
  /* x    - x coordinate of menu
   * y    - y coordinate of menu
   * width - menu width
   * height - menu height
   */
  public int x;
  public int y;
  public int width;
  public int height;

  /* centerX          - alignment column center of menu 
   * offsetY        - contents offsetY from menu offsetY
   * anchor         - anchor
   */
  public int             centerX;
  public int             offsetY;
  public int             anchor =         Graphics.TOP | Graphics.HCENTER;
  /* firstVisible       - menu first visible post no
   * lastVisible        - menu last visible post no
   * selected           - selected post position
   */
  private int       firstVisible =     0;
  private int       lastVisible =      0;
  public  int       selected =         -1;
  
  
  private int       leftLabelIndex = -1;
  private int       rightLabelIndex = -1;
  private byte  headerHeight =          0;
  
  /* enabled[x]     - true if post [x] is enabled  */
  private boolean[] enabled;

  /* items          - menu items; only String items are drawn
   */
  private Vector     items;
  
  public GameCanvas listener;
  
  public Font font;
  public Menu nextMenu;

  public Menu( int x, int y, int w, int h )
  {
    width =  w;
    height = h;
    this.x = x;
    this.y = y;
    // The anchor still holds its initial top-center value here, so centerX is always x plus half
    // the width, e.g. x 10, w 100 gives 60.
    if (anchor == (Graphics.HCENTER | Graphics.TOP ) ) {
      centerX = x + (w>>1);
    }
    items =     new Vector();
  }

  /* adds an item to the end of the menu
   */
  public final void append( Object item )
  { 
    items.addElement( item );
  }
 
  public final void setEnabled( int itemNo, boolean value ) 
  {
      // The flags array only exists after reset and is sized to the item count then, so an item
      // appended later has no flag.
      enabled[itemNo] = value;
  }
  
  public final void setItem( int itemNo, Object item )
  {
    // Builds a new vector instead of changing the old one; an index outside the range leaves the
    // items unchanged.
    Vector items1 = new Vector();
    for (int i=0;i<items.size();i++) {
      if (i != itemNo) {
        items1.addElement( items.elementAt(i) );
      }
      else {
        items1.addElement( item );
      }
    }
    items = items1;
  }
  
  public final void setSoftLabels( int left, int right ) {
    leftLabelIndex = left;
    rightLabelIndex = right;
  }
  
  /* selects the first item and enables all items
   */
  public final void reset()
  { 
    selected =            0;
    firstVisible =        0;
    lastVisible =         0;
    // Header space is the label font height plus three pixels, and one more pixel is taken off in
    // updateVisibleRange.
    headerHeight =  (byte)( labelFont.getHeight() + 3 );
    
    // Every item becomes enabled again, so disabling must happen after reset.
    enabled = new boolean[items.size()];
    for (int i=0; i < items.size(); i++) {
      enabled[i] = true;
    }
    updateVisibleRange( false ); 
  }

/* Fills the visible range backward from lastVisible or forward from firstVisible
 */
  private void updateVisibleRange( boolean  backward )
  {
    int postNo;
    int postsTotal;
      int spaceLeft;

      postsTotal =      items.size();
      spaceLeft =       this.height;
      if (headerHeight > 0)
            spaceLeft -= headerHeight + 1;
              
      if ( backward ) {
        // Walks down from lastVisible, moving firstVisible up until the next row no longer fits.
        for (postNo = lastVisible + 1; --postNo >= 0;) {
    	  int postHeight = font.getHeight() + 2;
              	
          if ( (spaceLeft - postHeight) < 0 ) {
    	    break;
          }
          firstVisible = postNo;
          spaceLeft -= postHeight;
        }
      }
      else {
        // Walks up from firstVisible, moving lastVisible on until a row no longer fits or the
        // items run out.
        for (postNo = firstVisible;  postNo < postsTotal; postNo++) {
    	  int postHeight = font.getHeight() + 2; 
          
          if ( (spaceLeft - postHeight) < 0 )
    	    break;

          lastVisible = postNo;
          spaceLeft -= postHeight;
        }
      }
  }
       
  public final void paint( Graphics g ) 
  {
    int postNo;
    Object post;
            
    int currItemX, currItemY;
    // centerX already includes x, so x is counted twice here; both values are drawn as they are.
    currItemX = x + centerX;

    currItemY = y + offsetY;

    g.setColor( 0xfc0000 );
    g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
    g.setFont( labelFont );
    if (leftLabelIndex >= 0)
      g.drawString( GameCanvas.texts[ leftLabelIndex ], 1, 
        GameCanvas.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM );
    if (rightLabelIndex >= 0)
      g.drawString( GameCanvas.texts[ rightLabelIndex ], 
        GameCanvas.screenWidth - 1, 
        GameCanvas.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM );
    
    g.setFont( font );
    boolean  canUp =   canScrollUp();
    boolean  canDown = canScrollDown();
    // Both arrow slots are always drawn once either way is open; each slot shows the upper or
    // lower half of the arrow image through its clip, chosen by which direction is open.
    if (canUp || canDown) 
    { Image openArrow = GameCanvas.images[ 4 ];
      Image closedArrow = GameCanvas.images[ 5 ];
      // Half of the arrow image height is the height of one slot; the two slots sit stacked at the
      // bottom of the menu.
      int arrowHeight = openArrow.getHeight()>>1;
      int topArrowY = y + height - (arrowHeight<<1) - 1;
      if (canUp) 
      { g.setClip( x,topArrowY-1,width,arrowHeight );
        g.drawImage( openArrow, x + (width>>1), topArrowY-1, 
                       Graphics.HCENTER | Graphics.TOP    );
      }
      else {
        g.setClip( x,topArrowY-1,width,arrowHeight );
        g.drawImage( closedArrow, x + (width>>1), topArrowY-1, 
                       Graphics.HCENTER | Graphics.TOP    );
      }
      g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
      if (canDown) 
      { g.setClip( x,topArrowY+arrowHeight,width,arrowHeight );
        g.drawImage( openArrow, x + (width>>1), topArrowY, 
                     Graphics.HCENTER | Graphics.TOP    );
      }
      else {
        g.setClip( x,topArrowY+arrowHeight,width,arrowHeight );
        g.drawImage( closedArrow, x + (width>>1), topArrowY, 
                     Graphics.HCENTER | Graphics.TOP    );
      }
      g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
    } 
    
    // display menu items, top to bottom, from firstVisible to lastVisible
    for (postNo = firstVisible; postNo <= lastVisible; postNo++) 
    { 
      post = items.elementAt( postNo );
      boolean enab = enabled[postNo];
      if ( post instanceof String ) 
      {
        // In page mode every item is drawn highlighted; in item mode the selection is highlighted
        // and disabled items are dimmed.
        if (mode != 1) {
          if (postNo==selected)
            g.setColor( 0xfcfc00 );
          if (!enab)
            g.setColor( 0x800000 );
        }
        else {
          g.setColor( 0xfcfc00 );
        }
        g.drawString( ((String) post), currItemX, currItemY, Graphics.HCENTER | Graphics.TOP );
        if (mode != 1) {
          // Puts back the base item colour only when it was changed for this item.
          if (postNo==selected || !enab)
            g.setColor( 0xfc0000 );
        }
      }
      // Non-string items still take up a row so the rows stay in line with updateVisibleRange.
      currItemY += font.getHeight() + 2;
    }    
  } 
  
  private boolean canScrollUp() {
    boolean canScrollUp = false;
    // Item mode looks at the selection, page mode at the visible range.
    if (mode==0) { 
      if ( selected > 0 ) 
        canScrollUp = true;
    }
    else if (mode==1) {
      if (firstVisible > 0)
        canScrollUp = true;
    }
    return canScrollUp;
  }
  
  private boolean canScrollDown() {
    boolean canScrollDown = false;
    if (mode==0) { 
      if ( selected < items.size() - 1 ) 
        canScrollDown = true;
    }
    else if (mode==1) {
      if ( lastVisible < items.size() - 1 )
        canScrollDown = true;
    }
    return canScrollDown;
  }
  
  public final void handleAction( 
      int action
  )
  { boolean stop = false;
    int from = selected, first = firstVisible, last = lastVisible, before;
    // Up and down keep moving until an enabled item is selected; where the selection can move no
    // further, it goes back to where it began. If no item is enabled and wrapping is on, this
    // never stops.
    do {
      before = selected;
      switch( action ) {
        // previous item, skipping disabled ones
        case 1:
            move( true ); 
            if (enabled[selected])
              stop = true; 
            break; 
        // next item, skipping disabled ones
        case 2:
            move( false ); 
            if (enabled[selected])
              stop = true; 
            break; 

        case 3:
            listener.handleMenuAction( items.elementAt(selected), this, 
                                       action, selected );
            stop = true; 
            break;

        case 4:
            listener.handleMenuAction( items.elementAt(selected), this, 
                                       action, selected );
            stop = true; 
            break;
        // left soft label
        case 5:
            if (leftLabelIndex >=0)
              listener.handleMenuAction( items.elementAt(selected), this, 
                                       action, selected );
            stop = true; 
            break;
        // right soft label
        case 6:
            if (rightLabelIndex >=0)
              if ( nextMenu!=null ) {
                listener.switchMenu( this, nextMenu );
              }
              else {
                listener.handleMenuAction( items.elementAt(selected), this, 
                                           action, selected );
              }
            stop = true; 
            break;
        default: 
            stop = true; 
            break;
      }
      if ( !stop && selected == before ) {
        selected = from;
        firstVisible = first;
        lastVisible = last;
        stop = true;
      }
    } while ( !stop );
  }
  
  private void move( boolean backward )
  { int             i;
    
    i = items.size();
      
    if (backward) 
    {
      // if there is something before
      if ( selected > 0 ) 
      {
        // menu scrolling up 
        if (mode==1) {
          // Page mode jumps a whole page: the item before the old first row becomes the last row
          // and is selected.
          if ( firstVisible > 0 ) {
            // select previous item
            lastVisible = firstVisible - 1;
            selected = lastVisible;
            updateVisibleRange( backward );
            return;
          }  	          	     
        }
        else {
          selected--;
          // Once the selection leaves the top, the range is filled again backward from one row
          // higher.
          if (selected < firstVisible) {
            // scroll one visible item up
            lastVisible--;
            updateVisibleRange( backward );
            return;
          }
        }    	        
      }
      else {
        // if menu is wrapable, jump to the last item
        if ( wrapAround ) {
          // Wrapping from the first item selects the last and fills the last page backward.
          selected =      i - 1;
          lastVisible =   i - 1;
          updateVisibleRange( backward );
          return;
        } 
      }
    }

    else {
      // if selected item is not last
      if ( selected < i - 1 ) 
      {
        // menu with visible range scrolling
        if (mode==1) {
          if ( lastVisible + 1 < i ) {
            // select next item
            firstVisible = lastVisible + 1;
            selected = firstVisible;
            updateVisibleRange( backward );
            return;
          }
        }
        else {
          selected++;
          // if selected item moved past the last visible item
          if ( selected > lastVisible ) {
            // scroll visible range
            firstVisible++;
            updateVisibleRange( backward );
            return;
          }
        }
      }
      else {
        // if wrap around
        if ( wrapAround ) {
          // Wrapping from the last item goes back to the top and fills the first page forward.
          selected =      0;
          firstVisible =  0;
          lastVisible =   0;
          updateVisibleRange( backward );
        }
      }
    }
  }

  // splits text wider than maxWidth into lines at spaces; '|' forces a line break
  public static final String[] wrapText( 
    String text, int maxWidth, Font font  
  ) { 
    if ( Menu.measureWidth( font, text ) > maxWidth ) {
      int startIdx = 0;
      int endIdx = 1;
      int breakIdx = 0;
      Vector result = new Vector();
      // breakIdx holds the index of the last space seen, where a too-wide line is cut; the next
      // line starts after it. A line with no space in it is cut before the character that makes
      // it too wide, and the next line starts at that character.
      for ( ; startIdx <= endIdx; ) {
        if ( endIdx >= text.length() ) {
          result.addElement( text.substring(startIdx,endIdx) );
          break;
        }
        else {
          char ch;
          if ( (ch = text.charAt(endIdx)) == ' ' ) {
            breakIdx = endIdx;
            endIdx++;
          }
          else if ( ch == '|' ) {
            result.addElement( text.substring(startIdx,endIdx) );   	        	    
            startIdx = endIdx + 1;
            breakIdx = endIdx + 1;
            endIdx++;
          }
          else {
            // The width test runs only on non-space, non-bar characters, so a line is measured
            // before the character that makes it too wide.
            if ( Menu.measureWidth(font,text.substring(startIdx,endIdx)) > maxWidth ) {
              boolean cut = breakIdx <= startIdx;
              if ( cut )
                breakIdx = Math.max( endIdx - 1, startIdx + 1 );
              result.addElement( text.substring(startIdx,breakIdx) );
              if ( !cut )
                breakIdx++;
              startIdx = breakIdx;
              endIdx = breakIdx;
            }
            else
              endIdx++;
          }
        }
      }

      String[] rets = new String[ result.size() ];
      result.copyInto( rets );
      return rets;
    }
    else
      return new String[]{ text };
  }

  public static final int measureWidth( Font font, String text ) {
       return font.stringWidth(text);
  }
}
