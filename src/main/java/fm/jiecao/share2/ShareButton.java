/*
 * Holds one share button's icon and label resource ids and the listener run on click.
 */
package fm.jiecao.share2;

import android.view.View;

public class ShareButton {
    public int iconId;
    public int labelId;
    public View.OnClickListener clickListener;
}
