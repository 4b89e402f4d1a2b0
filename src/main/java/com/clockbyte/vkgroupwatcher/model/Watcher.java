/*
 * Describes a watch rule: the groups to watch, which kinds of content to check (wall, comments,
 * photos, topics) held as an EnumSet, and include and exclude word lists. getQuery compiles the
 * word lists on first use into MatchQuery objects and caches them until either list changes. The
 * filter set becomes an int bit mask for the Parcel and is turned back into a set through
 * getFilterAsInt and setFilterTypeAsInt. updateFrom and updateGroups merge an edited copy into
 * this instance and notify OnPropertyChanged listeners when group membership changes. isValid
 * returns a string resource id naming the first problem, or 0.
 */
package com.clockbyte.vkgroupwatcher.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.clockbyte.vkgroupwatcher.IPropertyChanged;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventSource;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.database.MatchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

public final class Watcher implements IKeyBased, IPropertyChanged, Parcelable {
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Watcher> CREATOR = new Creator<Watcher>() {
        @Override
        public Watcher createFromParcel(Parcel in) {
            return new Watcher(in);
        }

        @Override
        public Watcher[] newArray(int size) {
            return new Watcher[size];
        }
    };
    /**
     * Marks a watcher or group with no assigned id. The constructor uses it for Id, updateGroups
     * skips groups carrying it, and isValid rejects a first group that has it.
     */
    public final static long EmptyId = -100500;
    private long Id;
    private String FilterWords;
    private String ExcludedWords;
    private Date LastChecking;
    private ArrayList<GroupWatcher> GroupWatchers = new ArrayList<>();
    /**
     * Starts as WALL only, so a new watcher checks the wall until changed.
     */
    private transient EnumSet<FilterType> Filter = EnumSet.of(FilterType.WALL);

    public Watcher() {
        setId(EmptyId);
        // Date(0) is the epoch, so a new watcher counts as never checked.
        LastChecking = new Date(0);
    }

    private Watcher(Parcel in) {
        Id = in.readLong();
        FilterWords = in.readString();
        LastChecking = new Date(in.readLong());
        in.readTypedList(GroupWatchers, GroupWatcher.CREATOR);
        // The int is decoded into a fresh EnumSet, replacing the WALL-only set from the field
        // initializer.
        setFilterTypeAsInt(in.readInt());
        ExcludedWords = in.readString();
    }

    public boolean isAnyFilter() {
        return !StringExtensions.isNullOrEmpty(FilterWords) || !StringExtensions.isNullOrEmpty(ExcludedWords);
    }

    boolean isActive() {
        return checkComments() || checkTopics() || checkWall() || checkPhotos();
    }

    public String getFilterWords() {
        return FilterWords;
    }

    public void setFilterWords(String filterWords) {
        FilterWords = filterWords;
        // Clearing the cache makes the next getQuery rebuild from the new words.
        stemmedQuery = null;
    }

    public String getExcludedWords() {
        return ExcludedWords;
    }

    public void setExcludedWords(String excludedWords) {
        ExcludedWords = excludedWords;
        stemmedQuery = null;
    }

    public Date getLastChecking() {
        return LastChecking;
    }

    public void setLastChecking(Date lastChecking)
    {
        LastChecking = lastChecking;
    }

    public ArrayList<GroupWatcher> getGroupWatchers() {
        return GroupWatchers;
    }

    public void setGroupWatchers(ArrayList<GroupWatcher> groupWatcherList) {
        this.GroupWatchers = groupWatcherList;
    }

    //Список для быстрого фильтра
    private MatchQuery[] stemmedQuery = null;

    //Список для быстрого фильтра
    public synchronized MatchQuery[] getQuery() {
        // Builds once and caches the result; synchronized so concurrent callers share one array.
        // With no words at all the cache is an empty array, which also counts as built.
        if (stemmedQuery == null && isAnyFilter()) {
            String[] excludedWords = getExcluded();
            ArrayList<MatchQuery> querys = new ArrayList<>();
            if (!StringExtensions.isNullOrEmpty(FilterWords)) {
                String[] split = FilterWords.split(",");
                for (String aSplit : split) {
                    // Each comma-separated phrase is trimmed and passed to Porter's
                    // stemAndAppendWildcard, and every resulting query shares the same excluded
                    // list, so "cat, dog" gives two queries.
                    String phrase = new Porter().stemAndAppendWildcard(aSplit.trim());
                    querys.add(new MatchQuery(phrase, excludedWords));
                }
                stemmedQuery = querys.toArray(new MatchQuery[querys.size()]);
            } else if (!StringExtensions.isNullOrEmpty(ExcludedWords)) {
                // With only excluded words there is a single query with an empty phrase, which
                // matches every message before the excluded ones are dropped.
                querys.add(new MatchQuery("", excludedWords));
            }
            stemmedQuery = querys.toArray(new MatchQuery[querys.size()]);
        } else if (stemmedQuery == null) {
            stemmedQuery = new MatchQuery[0];
        }
        return stemmedQuery;
    }

    @NonNull
    private String[] getExcluded() {
        ArrayList<String> excluded = new ArrayList<>();
        if (!StringExtensions.isNullOrEmpty(ExcludedWords)) {
            // Lower-cases, splits on commas, trims and drops blank parts, so "Foo, ,Bar" yields
            // ["foo", "bar"].
            for (String words : ExcludedWords.toLowerCase().split(",")) {
                if (words.trim().length() > 0)
                    excluded.add(words.trim());
            }
        }
        return excluded.toArray(new String[excluded.size()]);
    }

    public String getDescription(Context context) {
        StringBuilder sb = new StringBuilder();
        Resources res = context.getResources();
        if (getFilterType() != null) {
            appendFilter(sb, FilterType.WALL, res.getString(R.string.wall));
            appendFilter(sb, FilterType.COMMENTS, res.getString(R.string.comments));
            appendFilter(sb, FilterType.PHOTOES, res.getString(R.string.photoes));
            appendFilter(sb, FilterType.TOPICS, res.getString(R.string.discussions));
            // The first letter of the joined kinds is upper-cased, and " > " separates them from
            // the words. With wall and topics enabled this gives the wall text, ", ", the
            // discussions text, " > ", then FilterWords or the allEvents text.
            if (sb.length() > 0) {
                sb.replace(0, 1, sb.substring(0, 1).toUpperCase(Locale.getDefault()));
                sb.append(" > ");
            }
        }
        if (StringExtensions.isNullOrEmpty(FilterWords))
            sb.append(res.getString(R.string.allEvents));
        else if (!StringExtensions.isNullOrEmpty(FilterWords))
            sb.append(FilterWords);

        return sb.toString();
    }

    private void appendFilter(StringBuilder sb, FilterType fw, String text) {
        // A null Filter adds nothing; updateFrom can set it to null when the source watcher's set
        // is null.
        if (Filter != null && Filter.contains(fw)) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(text);
        }
    }

    private EnumSet<FilterType> getFilterType() {
        return Filter;
    }

    /**
     * The check methods without an argument report whether a kind is enabled, and the boolean
     * overloads turn it on or off through setFilter.
     */
    public boolean checkTopics() {
        return Filter.contains(FilterType.TOPICS);
    }

    public void checkTopics(boolean value) {
        setFilter(value, FilterType.TOPICS);
    }

    public boolean checkWall() {
        return Filter.contains(FilterType.WALL);
    }

    public void checkWall(boolean value) {
        setFilter(value, FilterType.WALL);
    }

    boolean checkPhotos() {
        return Filter.contains(FilterType.PHOTOES);
    }

    void checkPhotos(boolean value) {
        setFilter(value, FilterType.PHOTOES);
    }

    boolean checkComments() {
        return Filter.contains(FilterType.COMMENTS);
    }

    void checkComments(boolean value) {
        setFilter(value, FilterType.COMMENTS);
    }

    private void setFilter(boolean value, FilterType f) {
        if (value)
            Filter.add(f);
        else
            Filter.remove(f);
    }

    //преобразовать фильтр: FilterType -> int
    public int getFilterAsInt() {
        // ORs the getValue of each enabled kind, so WALL and TOPICS give WALL.getValue() |
        // TOPICS.getValue(). A null set gives 0.
        int result = 0;
        if (Filter != null) {
            result = AddFilterValueToParcelable(result, FilterType.WALL, Filter);
            result = AddFilterValueToParcelable(result, FilterType.PHOTOES, Filter);
            result = AddFilterValueToParcelable(result, FilterType.COMMENTS, Filter);
            result = AddFilterValueToParcelable(result, FilterType.TOPICS, Filter);
        }
        return result;
    }

    //преобразовать фильтр: int -> FilterType
    public void setFilterTypeAsInt(int value) {
        // A value of 0 or less yields an empty set. Otherwise each kind is added when all bits of
        // its getValue are present in value.
        EnumSet<FilterType> f = EnumSet.noneOf(FilterType.class);
        if (value > 0) {
            f = CheckFilterValueFromParcelable(value, FilterType.WALL, f);
            f = CheckFilterValueFromParcelable(value, FilterType.PHOTOES, f);
            f = CheckFilterValueFromParcelable(value, FilterType.COMMENTS, f);
            f = CheckFilterValueFromParcelable(value, FilterType.TOPICS, f);
        }
        setFilterType(f);
    }

    private void setFilterType(EnumSet<FilterType> filterType) {
        Filter = filterType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(Id);
        // Nulls are written as "" and time 0, so after a round trip FilterWords and ExcludedWords
        // are "" rather than null and LastChecking is the epoch. The order must match the Parcel
        // constructor.
        parcel.writeString(FilterWords != null ? FilterWords : "");
        parcel.writeLong(LastChecking != null ? LastChecking.getTime() : 0);
        parcel.writeTypedList(GroupWatchers != null ? GroupWatchers : new ArrayList<GroupWatcher>());
        parcel.writeInt(getFilterAsInt());
        parcel.writeString(ExcludedWords != null ? ExcludedWords : "");
    }

    private int AddFilterValueToParcelable(int value, FilterType field, EnumSet<FilterType> f) {
        return f.contains(field) ? value | field.getValue() : value;
    }

    private EnumSet<FilterType> CheckFilterValueFromParcelable(int value, FilterType field, EnumSet<FilterType> f) {
        if ((value & field.getValue()) == field.getValue())
            f.add(field);
        return f;
    }

    @Override
    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    /**
     * Not written to the Parcel, so a rebuilt Watcher starts with false from this initializer.
     */
    private transient Boolean ShowButtonRemove = false;

    public boolean getShowButtonRemove() {
        return ShowButtonRemove;
    }

    public void setShowButtonRemove(Boolean value) {
        this.ShowButtonRemove = value;
        // Listeners on OnPropertyChanged receive this watcher and the name "ShowButtonRemove".
        raisePropertyChanged("ShowButtonRemove");
    }

    public transient final PropertyChangedEventSource OnPropertyChanged = new PropertyChangedEventSource();

    @Override
    public void raisePropertyChanged(String propertyName) {
        OnPropertyChanged.raiseEvent(this, propertyName);
    }


    public void updateFrom(Watcher w) {
        setFilterWords(w.getFilterWords());
        setExcludedWords(w.getExcludedWords());
        // The filter set is cloned so later changes on either watcher do not affect the other,
        // while the group list is merged rather than replaced.
        setFilterType(w.getFilterType() != null ? w.getFilterType().clone() : null);
        updateGroups(w.getGroupWatchers());
    }

    public void updateGroups(Collection<GroupWatcher> groups) {
        boolean needRaise = false;
        //check for deleted groups
        for (int i = 0; i < GroupWatchers.size(); ) {
            // The index advances only when the entry is kept, because remove shifts the next entry
            // into slot i. Any group whose id is not found in groups is removed.
            GroupWatcher gw = GroupWatchers.get(i);
            boolean gwexist = false;
            for (GroupWatcher cng : groups) {
                if (gw.getGroupId() == cng.getGroupId()) {
                    gwexist = true;
                    break;
                }
            }
            if (!gwexist) {
                GroupWatchers.remove(gw);
                needRaise = true;
            } else {
                i++;
            }
        }
        //check for new added groups and update old
        for (GroupWatcher cng : groups) {
            // Incoming groups with the EmptyId id are never added or matched; groups itself must
            // not be null.
            if (cng.getGroupId() == EmptyId) continue;
            boolean gwexist = false;
            for (int i = 0; i < GroupWatchers.size(); i++) {
                GroupWatcher gw = GroupWatchers.get(i);
                if (gw.getGroupId() == cng.getGroupId()) {
                    // Existing groups are updated in place without raising the event; only
                    // additions and removals set needRaise.
                    gw.updateFrom(cng);
                    gwexist = true;
                    break;
                }
            }
            if (!gwexist) {
                GroupWatchers.add(cng);
                needRaise = true;
            }
        }

        if (needRaise) {
            raisePropertyChanged("GroupWatchers");
        }
    }

    public static int isValid(Watcher watcher) {
        if (watcher == null) return 0;
        // Only the first group is checked for EmptyId, and a null watcher returns 0 like a valid
        // one. Groups are checked before the filter set, so a watcher failing both reports the
        // group message.
        if (watcher.getGroupWatchers() == null || watcher.getGroupWatchers().size() == 0 || watcher.getGroupWatchers().get(0).getGroupId() == EmptyId)
            return R.string.group_not_valid_groups;
        else if (watcher.getFilterType() == null || watcher.getFilterType().isEmpty())
            return R.string.group_not_valid_placetosearch;

        return 0;
    }

}
