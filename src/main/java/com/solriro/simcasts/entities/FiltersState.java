/*
 * Serializable state of three filters: year, make and model. Each filter has an array of candidate
 * values with an availability flag, plus an index into its list of selectable names. The
 * getSelected methods look the index up in the list that getNamesFromStatesArray builds from
 * available entries only, so each index counts available names, not raw array positions. After
 * replacing an array or changing availability, callers must keep the matching index inside that
 * filtered list, or the lookup throws ArrayIndexOutOfBoundsException.
 */
package com.solriro.simcasts.entities;

import androidx.annotation.NonNull;

import com.solriro.simcasts.utils.U;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class FiltersState implements Serializable {
    private int yearIndex, makeIndex, modelIndex;
    @NonNull
    private StringState[] yearStatesArray, makeStatesArray, modelStatesArray;

    private FiltersState(int yearIndex, int makeIndex, int modelIndex,
                         @NonNull StringState[] yearStatesArray, @NonNull StringState[] makeStatesArray,
                         @NonNull StringState[] modelStatesArray) {
        this.yearIndex = yearIndex;
        this.makeIndex = makeIndex;
        this.modelIndex = modelIndex;
        this.yearStatesArray = yearStatesArray;
        this.makeStatesArray = makeStatesArray;
        this.modelStatesArray = modelStatesArray;
    }

    @NonNull
    public static FiltersState createEmptyFiltersState() {
        // All three filters share this one single-element array holding "All", available, at index
        // 0. A setValue or setAvailable on that element through one getter shows up in all three
        // until a setter replaces the array.
        StringState[] stateArray = {new StringState("All", true)};
        return new FiltersState(0, 0, 0, stateArray, stateArray, stateArray);
    }

    public int getYearIndex() {
        return yearIndex;
    }

    public int getMakeIndex() {
        return makeIndex;
    }

    public int getModelIndex() {
        return modelIndex;
    }

    public void setYearIndex(int yearIndex) {
        this.yearIndex = yearIndex;
    }

    public void setMakeIndex(int makeIndex) {
        this.makeIndex = makeIndex;
    }

    public void setModelIndex(int modelIndex) {
        this.modelIndex = modelIndex;
    }

    @NonNull
    public StringState[] getYearStatesArray() {
        return yearStatesArray;
    }

    @NonNull
    public StringState[] getMakeStatesArray() {
        return makeStatesArray;
    }

    @NonNull
    public StringState[] getModelStatesArray() {
        return modelStatesArray;
    }

    public void setYearStatesArray(@NonNull StringState[] yearStatesArray) {
        this.yearStatesArray = yearStatesArray;
    }

    public void setMakeStatesArray(@NonNull StringState[] makeStatesArray) {
        this.makeStatesArray = makeStatesArray;
    }

    public void setModelStatesArray(@NonNull StringState[] modelStatesArray) {
        this.modelStatesArray = modelStatesArray;
    }

    /**
     * Rebuilds the name list on each call; for the empty state this returns "All".
     */
    @NonNull
    public String getSelectedYear() {
        return getAvailableYearNames()[yearIndex];
    }

    @NonNull
    public String getSelectedMake() {
        return getAvailableMakeNames()[makeIndex];
    }

    @NonNull
    public String getSelectedModel() {
        return getAvailableModelNames()[modelIndex];
    }

    @NonNull
    public String[] getAvailableYearNames() {
        return getNamesFromStatesArray(yearStatesArray);
    }

    @NonNull
    public String[] getAvailableMakeNames() {
        return getNamesFromStatesArray(makeStatesArray);
    }

    @NonNull
    public String[] getAvailableModelNames() {
        return getNamesFromStatesArray(modelStatesArray);
    }

    /**
     * Walks the entries in order and skips unavailable ones. The first available value that
     * U.isTextWrong flags is replaced by "(No Data)"; flagged values after it are added unchanged
     * because the flag is already set. Example: A available, B unavailable, C available and
     * flagged gives ["A", "(No Data)"].
     */
    @NonNull
    private String[] getNamesFromStatesArray(@NonNull StringState[] statesArray) {
        boolean ifAddedNoData = false;
        List<String> stringList = new LinkedList<>();
        for (StringState stringState : statesArray)
            if (stringState.isAvailable()) {
                String text = stringState.getValue();
                if (U.isTextWrong(text) && !ifAddedNoData) {
                    stringList.add("(No Data)");
                    ifAddedNoData = true;
                } else stringList.add(text);
            }
        // toArray fills the presized array, so the result length equals the number of available
        // entries, and it is 0 if none are available.
        String[] namesArray = new String[stringList.size()];
        namesArray = stringList.toArray(namesArray);
        return namesArray;
    }

    @Override
    public String toString() {
        return "FiltersState{" +
                "yearIndex=" + yearIndex +
                ", makeIndex=" + makeIndex +
                ", modelIndex=" + modelIndex +
                ", yearStatesArray=" + Arrays.toString(yearStatesArray) +
                ", makeStatesArray=" + Arrays.toString(makeStatesArray) +
                ", modelStatesArray=" + Arrays.toString(modelStatesArray) +
                '}';
    }

    /**
     * Mutable candidate value with its availability flag; toString renders it as, for example,
     * {2020:+} or {2020:-}.
     */
    public static class StringState implements Serializable {
        @NonNull
        private String value;
        private boolean available;

        public StringState(@NonNull String value, boolean available) {
            this.value = value;
            this.available = available;
        }

        @NonNull
        public String getValue() {
            return value;
        }

        public void setValue(@NonNull String value) {
            this.value = value;
        }

        public boolean isAvailable() {
            return available;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }

        @Override
        public String toString() {
            return "{" + value + ":" + (available ? '+' : '-') + '}';
        }
    }
}
