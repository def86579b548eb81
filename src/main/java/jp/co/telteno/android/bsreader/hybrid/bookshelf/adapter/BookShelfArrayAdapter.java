/*
 * Binds book-shelf entries to rows of a list or grid, reading items from a ContentsListDataHolder
 * instead of the adapter's own array: the downloading set for the Downloading type, the downloaded
 * set for every other type. getView inflates or recycles a row, caches its widgets in a
 * ViewHolder, and fills it through the set* helpers. It then records which row view shows which
 * content ID in two maps. Those maps let select, the progress and button helpers update a visible
 * row directly by content ID without a full rebind. Edit mode and the running edit task are read
 * from BookShelfMainActivity on each bind and on each enable check, so callers must rebind after
 * either changes.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.activity.BookShelfMainActivity;
import jp.co.telteno.android.bsreader.hybrid.bookshelf.widget.BookShelfCustomImageView;
import jp.co.telteno.android.bsreader.hybrid.dl.sqlite.ContentsListData;
import jp.co.telteno.android.bsreader.hybrid.dl.util.preferences.Preference;

/**
 * Adapter shared by the downloaded list, icon grid and downloading views; layouts differ, so every
 * widget lookup may be null and each helper checks before use.
 */
@SuppressLint("UseSparseArrays") public class BookShelfArrayAdapter extends ArrayAdapter<ContentsListData> {
    /**
     * Downloading switches getItem and getCount to the downloading items; the other three values
     * read the downloaded items, and List additionally sets isList.
     */
    public enum AdapterType {
        Downloading,
        Downloaded,
        Icon,
        List
    }
    /**
     * Passed to setMarqueeRepeatLimit, where -1 makes the marquee scroll without end for as long
     * as the view stays selected.
     */
    final private static int MARQUEE_FOREVER = -1;
    private BookShelfMainActivity main;
    private Resources resource;
    private LayoutInflater inflater = null;
    private int layoutId;
    /**
     * Chooses the data source in getItem and getCount; setAdapterType can change it later, but the
     * list handed to the superclass in the constructor is not replaced.
     */
    private AdapterType mType = AdapterType.Downloaded;
    private ContentsListDataHolder mDataHolder = null;
    /**
     * True only when constructed with the List type; it is passed to the thumbnail view and
     * decides which new icon setNewIcon shows.
     */
    private boolean isList = false;
    /**
     * Starts from the icon preference and is replaced by setDisplayThumbnailFlag or
     * notifyDataSetChanged(boolean); rows pick up a change only when rebound.
     */
    private boolean isDisplayThumbnail = true;
    /**
     * Content ID, not list position, of the highlighted row; -1 means nothing is selected.
     */
    private int selectedId = -1;
    /**
     * Attached to the delete and break buttons only when a row is first inflated; it stays null
     * with the four-argument constructor, so those buttons then get no listener.
     */
    private OnClickListener clickListener;
    /**
     * Content ID to the row view most recently bound to it; read by getContentLayout and select.
     */
    private HashMap<Integer, View> contentsLayoutMap;
    /**
     * Row view hash code to the content ID it shows, so a recycled view can drop its old entry
     * from contentsLayoutMap.
     */
    private HashMap<Integer, Integer> contentsLayoutReverseMap;
    /**
     * Reused buffer for the percentage text; setDownload clears it after each use so texts do not
     * pile up.
     */
    private StringBuilder builder;

    /**
     * Widget references looked up once per inflated row; any field stays null when the row's
     * layout has no view with that id.
     */
    private class ViewHolder {
        public ViewGroup background;
        public ViewGroup container;
        public CheckBox checkBox;
        public ViewGroup thumbnailContainer;
        public View newIcon;
        public View listNewIcon;
        public CheckBox checkIcon;
        public View mask;
        public BookShelfCustomImageView thumbnail;
        public TextView title;
        public TextView author;
        public TextView publisher;
        public ProgressBar progress;
        public TextView progressText;
        public ImageView delete;
        public ImageView breakButton;
        public ViewGroup progressArea;
        public ViewGroup textarea;
        public View listDisable;
        public ImageView listProgress;
        public View thumbnailDisable;
        public ImageView thumbnailProgress;
    }

    /**
     * Reads the thumbnail preference once here; later changes reach the adapter only through the
     * flag setters.
     */
    public BookShelfArrayAdapter(BookShelfMainActivity main, int layoutId, ContentsListDataHolder dataHolder, AdapterType type) {
        // The list given to ArrayAdapter follows the same type rule as getItem, so add and remove
        // on the superclass act on the matching holder list.
        super(main.getApplicationContext(), layoutId, type != AdapterType.Downloading ? dataHolder.getDownloadedItems() : dataHolder.getDownloadingItems());

        this.main = main;
        this.resource = main.getResources();
        this.inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
        this.mDataHolder = dataHolder;
        this.mType = type;
        this.contentsLayoutMap = new HashMap<>();
        this.contentsLayoutReverseMap = new HashMap<>();
        this.builder = new StringBuilder();

        this.isDisplayThumbnail = Preference.getPreferenceIcon(main);

        if (type == AdapterType.List) {
            isList = true;
        }
    }

    /**
     * Same as the four-argument form, plus a listener for the delete and break buttons of rows
     * inflated afterwards.
     */
    public BookShelfArrayAdapter(BookShelfMainActivity main, int layoutId, ContentsListDataHolder dataHolder, AdapterType type, OnClickListener clickListener) {
        this(main, layoutId, dataHolder, type);
        this.clickListener = clickListener;
    }

    private boolean isEditTaskExecute() {
        return main.isEditTaskExecute();
    }

    /**
     * Returns true only when the already selected item is chosen again outside edit mode;
     * otherwise it repaints and returns false. Example: with selectedId 5, select(9) clears row 5,
     * highlights row 9, stores 9 and returns false; select(9) then returns true. In edit mode
     * nothing changes. If no row is mapped for the new ID, the old row is still cleared but
     * selectedId keeps its old value.
     */
    public boolean select(int selectId) {
        boolean result = false;
        View tempContainer;
        if (main.isEditMode()) {
            // 編集モードの時はスルー.
            result = false;
            // 選択済みのアイテムが選択された場合.
        } else if (selectId == selectedId) {
            result = true;
            // 選択済み以外のアイテムが選択された場合.
        } else {
            //　以前に選択したアイテムが存在する場合.
            if (selectedId != -1) {
                // 選択済みのアイテムを取得.
                tempContainer = contentsLayoutMap.get(selectedId);
                if (tempContainer != null) {
                    // The highlight goes on the inner list container when the layout has one,
                    // otherwise on the whole row view.
                    View group = tempContainer.findViewById(R.id.bshy_bookshelf_list_container);
                    if (group != null) {
                        tempContainer = group;
                    }
                    // 保持する背景をデフォルト背景に差し替え.
                    tempContainer.setBackgroundColor(resource.getColor(android.R.color.transparent));
                    TextView title = (TextView) tempContainer.findViewById(R.id.bshy_bookshelf_list_title);
                    TextView author = (TextView) tempContainer.findViewById(R.id.bshy_bookshelf_list_author);
                    TextView publisher = (TextView) tempContainer.findViewById(R.id.bshy_bookshelf_list_publisher);
                    if (title != null) {
                        // Ellipsizing at the end and clearing the selected state stops the
                        // marquee, which only runs on a selected TextView.
                        title.setEllipsize(TruncateAt.END);
                        title.setSelected(false);
                    }
                    if (author != null) {
                        author.setEllipsize(TruncateAt.END);
                        author.setSelected(false);
                    }
                    if (publisher != null) {
                        publisher.setEllipsize(TruncateAt.END);
                        publisher.setSelected(false);
                    }
                }
            }
            // 新規選択したアイテムを取得.
            tempContainer = contentsLayoutMap.get(selectId);
            if (tempContainer != null) {
                View group = tempContainer.findViewById(R.id.bshy_bookshelf_list_container);
                if (group != null) {
                    tempContainer = group;
                }

                // 選択状態の背景に差し替え.
                tempContainer.setBackgroundColor(resource.getColor(R.color.bshy_bookshelf_list_selected_color));
                TextView title = (TextView) tempContainer.findViewById(R.id.bshy_bookshelf_list_title);
                TextView author = (TextView) tempContainer.findViewById(R.id.bshy_bookshelf_list_author);
                TextView publisher = (TextView) tempContainer.findViewById(R.id.bshy_bookshelf_list_publisher);
                if (title != null) {
                    // A marquee scrolls only while its TextView is selected, so each field is set
                    // to MARQUEE and marked selected.
                    title.setEllipsize(TruncateAt.MARQUEE);
                    title.setMarqueeRepeatLimit(MARQUEE_FOREVER);
                    title.setSelected(true);
                }
                if (author != null) {
                    author.setEllipsize(TruncateAt.MARQUEE);
                    author.setMarqueeRepeatLimit(MARQUEE_FOREVER);
                    author.setSelected(true);
                }
                if (publisher != null) {
                    publisher.setEllipsize(TruncateAt.MARQUEE);
                    publisher.setMarqueeRepeatLimit(MARQUEE_FOREVER);
                    publisher.setSelected(true);
                }
                // Stored only once a row was found and highlighted, so an unmapped ID never
                // becomes the selection.
                selectedId = selectId;
                result = false;
            }
        }
        return result;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * The flag is set before the rebind so every getView in that pass sees the new value.
     */
    public void notifyDataSetChanged(boolean isShowThumbnail) {
        isDisplayThumbnail = isShowThumbnail;
        notifyDataSetChanged();
    }

    public void setDisplayThumbnailFlag(boolean flag) {
        isDisplayThumbnail = flag;
    }

    /**
     * Only forgets the selection; rows already painted keep their highlight until they are
     * rebound.
     */
    public void clearSelectedId() {
        selectedId = -1;
    }

    /**
     * Affects getItem and getCount only; call notifyDataSetChanged afterwards so the views follow.
     */
    public void setAdapterType(AdapterType type) {
        mType = type;
    }

    public boolean isDisplayThumbnail() {
        return isDisplayThumbnail;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean result = false;
        ContentsListData data = getItem(position);
        if (data == null) {
            result = false;
        } else if (isEditTaskExecute()) {
            result = mDataHolder.getCheckStateDownloadeItem(data.ID);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ContentsListData item = getItem(position);

        if (convertView == null) {
            // Inflated without a parent, so the row layout's own root layout parameters are not
            // applied against the list.
            convertView = inflater.inflate(layoutId, null);
            holder = new ViewHolder();
            holder = setViewWidget(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder = setParameter(holder, item, position);

        // The content goes under a separate tag key so the plain tag keeps holding the ViewHolder.
        convertView.setTag(R.string.bshy_bookshelf_list_key_content, item);
        // A recycled view drops its mapping to the content it showed before.
        if (contentsLayoutReverseMap.containsKey(convertView.hashCode())) {
            View tempView = contentsLayoutMap.get(contentsLayoutReverseMap.get(convertView.hashCode()));
            // The entry for the old content is removed only if it still points at this view; if
            // that content was already bound to another view since, that newer entry is kept.
            if (tempView != null && tempView.hashCode() == convertView.hashCode()) {
                contentsLayoutMap.remove(contentsLayoutReverseMap.get(convertView.hashCode()));
            }
            contentsLayoutReverseMap.remove(convertView.hashCode());
        }
        contentsLayoutMap.put(item.ID, convertView);
        contentsLayoutReverseMap.put(convertView.hashCode(), item.ID);
        return convertView;
    }
    @Override
    public ContentsListData getItem(int index) {
        // Indexes straight into the holder, so a position beyond the chosen set behaves as the
        // holder's lookup does.
        return mType != AdapterType.Downloading ? mDataHolder.getDownloadedItem(index) : mDataHolder.getDownloadingItem(index);
    }
    @Override
    public int getCount() {
        return mType != AdapterType.Downloading ? mDataHolder.getDownloadedItemCount() : mDataHolder.getDownloadingItemCount();
    }
    @Override
    public long getItemId(int position) {
        // The position itself serves as the ID, so IDs are not stable across data changes.
        return position;
    }

    /**
     * Returns the row currently bound to the content ID, or null when none is; an entry disappears
     * once its view is recycled for another item.
     */
    public View getContentLayout(int contentId) {
        View row = null;
        if (contentsLayoutMap.containsKey(contentId)) {
            row = contentsLayoutMap.get(contentId);
        }
        return row;
    }

    /**
     * Expects a download-style row holding both areas; it hides the text and shows the progress
     * bar area.
     */
    public void switchToProgress(int contentId) {
        View row = getContentLayout(contentId);
        if (row != null) {
            View progressArea = row.findViewById(R.id.bshy_bookshelf_download_progress_area);
            View textArea = row.findViewById(R.id.bshy_bookshelf_download_text_area);
            textArea.setVisibility(View.GONE);
            progressArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverse of switchToProgress, used to show the text area in place of the progress bar.
     */
    public void switchToText(int contentId) {
        View row = getContentLayout(contentId);
        if (row != null) {
            View progressArea = row.findViewById(R.id.bshy_bookshelf_download_progress_area);
            View textArea = row.findViewById(R.id.bshy_bookshelf_download_text_area);
            progressArea.setVisibility(View.GONE);
            textArea.setVisibility(View.VISIBLE);
        }
    }

    public ProgressBar getContentProgressBar(int contentId) {
        ProgressBar item = null;
        View row = getContentLayout(contentId);
        if (row != null) {
            item = (ProgressBar) row.findViewById(R.id.bshy_bookshelf_progress);
        }
        return item;
    }

    public TextView getContentProgressText(int contentId) {
        TextView item = null;
        View row = getContentLayout(contentId);
        if (row != null) {
            item = (TextView) row.findViewById(R.id.bshy_bookshelf_progress_text);
        }
        return item;
    }

    public TextView getContentStateText(int contentId) {
        TextView item = null;
        View row = getContentLayout(contentId);
        if (row != null) {
            item = (TextView) row.findViewById(R.id.bshy_bookshelf_download_state_text);
        }
        return item;
    }

    /**
     * Updates a live row without a rebind: a paused download shows the restart icon, a running one
     * the pause icon, and the flag is stored under the same tag key setDownload uses.
     */
    public void switchBreakButton(int contentId, boolean isPause) {
        View row = getContentLayout(contentId);
        if (row != null) {
            ImageView breakButton = (ImageView) row.findViewById(R.id.bshy_bookshelf_breakButton);
            int iconResId = isPause ? R.drawable.bshy_bookshelf_icon_restart : R.drawable.bshy_bookshelf_icon_pause;
            breakButton.setTag(R.string.bshy_bookshelf_download_isPause, isPause);
            breakButton.setImageResource(iconResId);
        }
    }

    /**
     * Shows or hides the delete button of a visible row; the change is not stored and the next
     * bind applies setDownload's rule again.
     */
    public void visibilityDeleteButton(int contentId, boolean show) {
        View row = getContentLayout(contentId);
        if (row != null) {
            ImageView deleteButton = (ImageView) row.findViewById(R.id.bshy_bookshelf_deleteButton);
            deleteButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public ImageView getBreadkButton(int contentId) {
        ImageView item = null;
        View row = getContentLayout(contentId);
        if (row != null) {
            item = (ImageView) row.findViewById(R.id.bshy_bookshelf_breakButton);
        }
        return item;
    }

    public void add(ContentsListData item) {
        super.add(item);
    }

    /**
     * Indexes out of range are ignored; otherwise the item from the holder is removed through
     * ArrayAdapter's object-based remove.
     */
    public void remove(int index) {
        if (index < 0 || index >= getCount()) {
            return;
        }
        remove(getItem(index));
    }

    /**
     * Falls back to other ids so one holder serves every layout: the background uses the download
     * item background when the list one is missing, and the container uses the thumbnail
     * container.
     */
    private ViewHolder setViewWidget(ViewHolder holder, View convertView) {
        holder.background = (ViewGroup) convertView.findViewById(R.id.bshy_bookshelf_list_background);
        if (holder.background == null) {
            holder.background = (ViewGroup) convertView.findViewById(R.id.bshy_bookshelf_download_item_background);
        }
        holder.container = (ViewGroup) convertView.findViewById(R.id.bshy_bookshelf_list_container);
        ViewGroup thumbnailContainer = (ViewGroup) convertView.findViewById(R.id.bshy_bookshelf_thumbnail_container);
        if (holder.container == null) {
            holder.container = thumbnailContainer;
        }
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.bshy_bookshelf_list_checkBox);
        holder.delete = (ImageView) convertView.findViewById(R.id.bshy_bookshelf_deleteButton);
        if (holder.delete != null && clickListener != null) {
            holder.delete.setOnClickListener(clickListener);
        }
        holder.thumbnailContainer = thumbnailContainer;
        holder.newIcon = convertView.findViewById(R.id.bshy_bookshelf_thumbnail_icon);
        holder.listNewIcon = convertView.findViewById(R.id.bshy_bookshelf_list_new_icon);
        holder.checkIcon = (CheckBox) convertView.findViewById(R.id.bshy_bookshelf_thumbnail_checkBox);
        holder.mask = convertView.findViewById(R.id.bshy_bookshelf_thumbnail_edit_mask);
        holder.thumbnail = (BookShelfCustomImageView) convertView.findViewById(R.id.bshy_bookshelf_thumbnail);
        holder.title = (TextView) convertView.findViewById(R.id.bshy_bookshelf_list_title);
        holder.author = (TextView) convertView.findViewById(R.id.bshy_bookshelf_list_author);
        holder.publisher = (TextView) convertView.findViewById(R.id.bshy_bookshelf_list_publisher);
        holder.progress = (ProgressBar) convertView.findViewById(R.id.bshy_bookshelf_progress);
        holder.progressText = (TextView) convertView.findViewById(R.id.bshy_bookshelf_progress_text);
        holder.breakButton = (ImageView) convertView.findViewById(R.id.bshy_bookshelf_breakButton);
        if (holder.breakButton != null && clickListener != null) {
            holder.breakButton.setOnClickListener(clickListener);
        }
        holder.progressArea = (ViewGroup) convertView.findViewById(R.id.bshy_bookshelf_download_progress_area);
        holder.textarea = (ViewGroup) convertView.findViewById(R.id.bshy_bookshelf_download_text_area);
        holder.listDisable = convertView.findViewById(R.id.bshy_bookshelf_list_disable);
        holder.listProgress = (ImageView) convertView.findViewById(R.id.bshy_bookshelf_thumbnail_progress_image_text);
        holder.thumbnailDisable = convertView.findViewById(R.id.bshy_bookShelf_thumbnail_disable);
        holder.thumbnailProgress = (ImageView) convertView.findViewById(R.id.bshy_bookshelf_thumbnail_progress_image);
        return holder;
    }

    /**
     * setNewIcon runs before setEdit because setEdit may hide the new icon again for items being
     * moved or deleted; thumbnail work is skipped when the thumbnail area is hidden.
     */
    private ViewHolder setParameter(ViewHolder holder, ContentsListData item, int position) {
        if (item != null) {
            setListIndexColor(holder, item, position);
            setListCheckBox(holder, item);
            boolean isShowThumbnail = setDisplayThumbnail(holder);
            if (isShowThumbnail) {
                setThumbnail(holder, item);
                setThumbnailCheckbox(holder, item);
            }
            setSelectedList(holder, item);
            setListDetail(holder, item);
            setNewIcon(holder, item);
            setEdit(holder, item);
            setDownload(holder, item);
        }
        return holder;
    }

    private void setListIndexColor(ViewHolder holder, ContentsListData item, int position) {
        if (holder.background != null) {
            // Alternates stripe colors by position: 0, 2, 4 get the first color and 1, 3, 5 the
            // second.
            if (position % 2 == 0) {
                holder.background.setBackgroundColor(resource.getColor(R.color.bshy_bookshelf_list_first_index_color));
            } else {
                holder.background.setBackgroundColor(resource.getColor(R.color.bshy_bookshelf_list_second_index_color));
            }
        }
    }

    /**
     * The listener is set before setChecked, so setChecked also calls it and writes the stored
     * state back to the holder unless the edit task is running.
     */
    private void setListCheckBox(ViewHolder holder, ContentsListData item) {
        if (holder.checkBox != null) {
            if (main.isEditMode()) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean check) {
                        if (!isEditTaskExecute()) {
                            mDataHolder.setCheckedDownloadedItem(item.ID, check);
                        }
                    }
                });
                holder.checkBox.setChecked(mDataHolder.getCheckStateDownloadeItem(item.ID));
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setChecked(false);
            }
        }
    }

    /**
     * Hides the thumbnail only in layouts that have both a thumbnail container and a title, and
     * only when the flag is off; layouts without a title always report true.
     */
    private boolean setDisplayThumbnail(ViewHolder holder) {
        boolean result = false;
        if (holder.thumbnailContainer != null && !isDisplayThumbnail && holder.title != null) {
            holder.thumbnailContainer.setVisibility(View.GONE);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    private void setThumbnail(ViewHolder holder, ContentsListData item) {
        if (holder.thumbnailContainer != null) {
            holder.thumbnailContainer.setVisibility(View.VISIBLE);
            if (holder.thumbnail != null) {
                // The list flag is passed so the image view can draw for the list or the grid
                // form.
                holder.thumbnail.setImageThumbnail(item, isList);
            }
        }
    }

    private void setThumbnailCheckbox(ViewHolder holder, ContentsListData item) {
        // Applies only to layouts that have a thumbnail checkbox and lack a list checkbox, i.e.
        // the icon grid rows.
        if (holder.thumbnailContainer != null && holder.checkIcon != null && holder.checkBox == null) {
            if (main.isEditMode()) {
                // Repaints the mask on each toggle: checked shows the selected drawable over a
                // transparent color, unchecked shows the unselected tint.
                holder.checkIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean check) {
                        if (!isEditTaskExecute()) {
                            mDataHolder.setCheckedDownloadedItem(item.ID, check);
                            if (check) {
                                holder.mask.setVisibility(View.VISIBLE);
                                holder.mask.setBackgroundColor(resource.getColor(android.R.color.transparent));
                                holder.mask.setBackgroundResource(R.drawable.bshy_bookshelf_drawable_selected);
                            } else {
                                holder.mask.setVisibility(View.VISIBLE);
                                holder.mask.setBackgroundColor(resource.getColor(R.color.bshy_bookshelf_edit_unselect));
                            }
                        }
                    }
                });
                // Restores the stored check state and the matching mask so recycled rows match the
                // holder.
                if (mDataHolder.getCheckStateDownloadeItem(item.ID)) {
                    holder.checkIcon.setChecked(true);
                    holder.mask.setVisibility(View.VISIBLE);
                    holder.mask.setBackgroundColor(resource.getColor(android.R.color.transparent));
                    holder.mask.setBackgroundResource(R.drawable.bshy_bookshelf_drawable_selected);
                } else {
                    holder.checkIcon.setChecked(false);
                    holder.mask.setVisibility(View.VISIBLE);
                    holder.mask.setBackgroundColor(resource.getColor(R.color.bshy_bookshelf_edit_unselect));
                }
            } else {
                // Outside edit mode the mask becomes INVISIBLE, hidden but still taking space, and
                // the check is cleared.
                holder.checkIcon.setChecked(false);
                holder.mask.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Repeats select's painting during binding so the selected row keeps its highlight and marquee
     * after recycling; in edit mode the selected row's background is transparent while its text
     * still scrolls.
     */
    private void setSelectedList(ViewHolder holder, ContentsListData item) {
        if (holder.container != null) {
            if (item.ID == selectedId) {
                if (!main.isEditMode()) {
                    holder.container.setBackgroundColor(resource.getColor(R.color.bshy_bookshelf_list_selected_color));
                } else {
                    holder.container.setBackgroundColor(resource.getColor(android.R.color.transparent));
                }
                if (holder.title != null) {
                    holder.title.setEllipsize(TruncateAt.MARQUEE);
                    holder.title.setMarqueeRepeatLimit(MARQUEE_FOREVER);
                    holder.title.setSelected(true);
                }
                if (holder.author != null) {
                    holder.author.setEllipsize(TruncateAt.MARQUEE);
                    holder.author.setMarqueeRepeatLimit(MARQUEE_FOREVER);
                    holder.author.setSelected(true);
                }
                if (holder.publisher != null) {
                    holder.publisher.setEllipsize(TruncateAt.MARQUEE);
                    holder.publisher.setMarqueeRepeatLimit(MARQUEE_FOREVER);
                    holder.publisher.setSelected(true);
                }
            } else {
                holder.container.setBackgroundColor(resource.getColor(android.R.color.transparent));
                if (holder.title != null) {
                    holder.title.setEllipsize(TruncateAt.END);
                    holder.title.setSelected(false);
                }
                if (holder.author != null) {
                    holder.author.setEllipsize(TruncateAt.END);
                    holder.author.setSelected(false);
                }
                if (holder.publisher != null) {
                    holder.publisher.setEllipsize(TruncateAt.END);
                    holder.publisher.setSelected(false);
                }
            }
        }
    }

    /**
     * Author and publisher are filled only when the layout has both; a null value makes the field
     * INVISIBLE so the row keeps its height.
     */
    private void setListDetail(ViewHolder holder, ContentsListData item) {
        if (holder.title != null) {
            holder.title.setText(item.DISPLAY_NAME);
        }
        if (holder.author != null && holder.publisher != null) {
            if (item.AUTHOR != null) {
                holder.author.setText(item.AUTHOR);
                holder.author.setVisibility(View.VISIBLE);
            } else {
                holder.author.setVisibility(View.INVISIBLE);
            }
            if (item.PUBLISHER != null) {
                holder.publisher.setText(item.PUBLISHER);
                holder.publisher.setVisibility(View.VISIBLE);
            } else {
                holder.publisher.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Every overlay is reset to GONE first because rows are recycled; only items flagged for move
     * or delete while the edit task runs get them back. List rows, which have a title, show the
     * list overlay and a progress image chosen by the thumbnail flag, while grid rows show the
     * thumbnail overlay and progress image.
     */
    private void setEdit(ViewHolder holder, ContentsListData item) {
        if (holder.listDisable != null) {
            holder.listDisable.setVisibility(View.GONE);
        }
        if (holder.listProgress != null) {
            holder.listProgress.setVisibility(View.GONE);
        }
        if (holder.thumbnailDisable != null) {
            holder.thumbnailDisable.setVisibility(View.GONE);
        }
        if (holder.thumbnailProgress != null) {
            holder.thumbnailProgress.setVisibility(View.GONE);
        }
        if (isEditTaskExecute() && (item.MOVE_REQ || item.DELETE_REQ)) {
            holder.newIcon.setVisibility(View.GONE);
            if (holder.title != null) {
                if (holder.listDisable != null) {
                    holder.listDisable.setVisibility(View.VISIBLE);
                }
                if (isDisplayThumbnail) {
                    if (holder.thumbnailProgress != null) {
                        holder.thumbnailProgress.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder.listNewIcon != null) {
                        holder.listNewIcon.setVisibility(View.GONE);
                    }
                    if (holder.listProgress != null) {
                        holder.listProgress.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (holder.thumbnailDisable != null) {
                    holder.thumbnailDisable.setVisibility(View.VISIBLE);
                }
                if (holder.thumbnailProgress != null) {
                    holder.thumbnailProgress.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Running downloads show the progress area: determinate with the stored percent when the
     * holder lists the ID as downloading, indeterminate otherwise. Paused ones show the text area,
     * the restart icon and the delete button. Example: PROGRESS 42 gives the text "42%".
     */
    private void setDownload(ViewHolder holder, ContentsListData item) {
        if (holder.progress != null) {
            if (!item.PAUSE) {
                holder.progressArea.setVisibility(View.VISIBLE);
                holder.textarea.setVisibility(View.GONE);
                if (mDataHolder.isDownloadingIDs(item.ID)) {
                    holder.progress.setIndeterminate(false);
                    holder.progress.setProgress(item.PROGRESS);
                } else {
                    holder.progress.setIndeterminate(true);
                }
                if (holder.progressText != null) {
                    builder.append(String.valueOf(item.PROGRESS));
                    builder.append("%");
                    holder.progressText.setText(builder.toString());
                    // Clearing the shared buffer keeps the next row's text from starting with this
                    // one.
                    builder.setLength(0);
                }
            } else {
                holder.progressArea.setVisibility(View.GONE);
                holder.textarea.setVisibility(View.VISIBLE);
            }
        }
        if (holder.breakButton != null) {
            // The plain tag carries the content ID and a keyed tag carries the pause flag, so a
            // click handler can read both from the button.
            holder.breakButton.setTag(item.ID);
            int resId = R.drawable.bshy_bookshelf_icon_pause;
            if (item.PAUSE) {
                resId = R.drawable.bshy_bookshelf_icon_restart;
            }
            holder.breakButton.setImageResource(resId);
            holder.breakButton.setTag(R.string.bshy_bookshelf_download_isPause, item.PAUSE);
        }
        if (holder.delete != null) {
            holder.delete.setTag(item.ID);
            if (item.PAUSE) {
                holder.delete.setVisibility(View.VISIBLE);
            } else {
                holder.delete.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both icons are hidden first; an unread item then shows the thumbnail icon in non-list
     * adapters, and in list adapters the thumbnail icon when thumbnails are on, otherwise the list
     * icon.
     */
    private void setNewIcon(ViewHolder holder, ContentsListData item) {
        if (holder.newIcon != null) {
            holder.newIcon.setVisibility(View.GONE);
        }
        if (holder.listNewIcon != null) {
            holder.listNewIcon.setVisibility(View.GONE);
        }
        if (item.NOT_READ) {
            if (isList) {
                if (isDisplayThumbnail) {
                    if (holder.newIcon != null) {
                        holder.newIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder.listNewIcon != null) {
                        holder.listNewIcon.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (holder.newIcon != null) {
                    holder.newIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
