/*
 * Holds a magazine list payload: a flag, a cover string and the magazine records. toString is not
 * overridden, so printing shows only the class name and hash.
 */
package com.nortetec.worldscreen.phone.engine.res;

import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;

import java.util.ArrayList;

public class MagazineListInfo{
    public boolean IsSubMagazine;
    public String MagazineCover;
    public ArrayList<MagazineDbWarpper> MagazineItems;
    
    /**
     * The bean-style is prefix is applied to a field already named IsSubMagazine, giving
     * isIsSubMagazine.
     */
    public boolean isIsSubMagazine() {
        return IsSubMagazine;
    }
    public void setIsSubMagazine(boolean isSubMagazine) {
        IsSubMagazine = isSubMagazine;
    }
    public String getMagazineCover() {
        return MagazineCover;
    }
    public void setMagazineCover(String magazineCover) {
        MagazineCover = magazineCover;
    }
    public ArrayList<MagazineDbWarpper> getMagazineItems() {
        return MagazineItems;
    }
    public void setMagazineItems(ArrayList<MagazineDbWarpper> magazineItems) {
        MagazineItems = magazineItems;
    }
    
    
}
