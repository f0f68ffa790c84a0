/*
 * Holds one listing parsed from a search page as plain strings. Identity rests on the car id
 * alone: equals, hashCode and compareTo read only carId, so two listings with the same id count as
 * one in sets and maps. Sorting puts higher ids first. The link and image setters fall back to
 * URLs built from the id, so the id must be set before them.
 */
package com.cyrizo.carmax;

import java.text.DateFormat;

/**
 * Class describing any car postings in Carmax
 */
public class Car implements Comparable<Car> {
    private String title;
    private String link;
    private String imagelink;
    private String main_description;
    private String secondary_description;
    private String location;
    private String price;
    private String carId;
    private String searchUrl;

    /**
     * Kept as text, "false" until setIsNew changes it, and written out as-is in the saved XML.
     */
    private String isNew = "false";
    static DateFormat FORMATTER;
    private String date;



    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getSearchUrl() {
        return searchUrl;
    }

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }
    
    public String getCarID() {
        return carId;
    }

    public void setCarId(String string) {
        this.carId = string;
    }

    public String getLink() {
        return link;
    }
    
    public String getImageLink() {
    	return imagelink;
    }

    /**
     * A null link is replaced with a mobile-site URL ending in the car id, e.g. id 123 gives
     * ...?id=123. If setCarId has not run yet, the text null is appended instead.
     */
    public void setLink(String string) {
    	if (string != null){
    		this.link = string;
    	}
    	else {
    		this.link = "http://m.carmax.com/mt/?id=" + this.getCarID();
    	}
        
    }
    
    /**
     * Same fallback as setLink, but with the desktop host.
     */
    public void setImageLink(String string) {
    	if(string != null){
    		this.imagelink = string;
    	}
    	else {
    		this.imagelink = "http://www.carmax.com/mt/?id=" + this.getCarID();
    	}
        
        
    }

    public String getMainDescription() {
        return main_description;
    }

    public void setMainDescription(String main_description) {
        this.main_description = main_description;
    }
    
    public String getSecondaryDescription() {
        return secondary_description;
    }

    public void setSecondaryDescription(String secondary_description) {
        this.secondary_description = secondary_description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getIsNew() {
        return isNew;
    }

    public void setIsNew(String isNew) {
        this.isNew = isNew;
    }

    /**
     * Copies every field except the static formatter; the strings are immutable, so sharing them
     * is enough.
     */
    public Car copy() {
        Car copy = new Car();
        copy.title = title;
        copy.carId = carId;
        copy.link = link;
        copy.imagelink = imagelink;
        copy.searchUrl = searchUrl;
        copy.main_description = main_description;
        copy.secondary_description = secondary_description;
        copy.price = price;
        copy.location = location;
        copy.date = date;
        copy.isNew = isNew;
        return copy;
    }

    @Override
    public String toString() {
        return "Title: " + title + "\n" +
                "Date: " + getDate() + "\n" +
                "Link: " + link + "\n" +
                "Main Description: " + main_description +
                "Secondary Description: " +
                secondary_description + "Car ID: " + carId + "Price: " + price;
    }

    @Override
    public int hashCode() {
	// Example: carId "123" gives 31 + "123".hashCode(), and a null id gives 31. This matches
	// equals, where two null ids are equal.
	final int prime = 31;
	int result = 1;
	//Hashed by carId only, as equality is
	result = prime * result + ((carId == null) ? 0 : carId.hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj) {
    	//Equality is decided by carId only
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a Car.
        if (getClass() != obj.getClass())
            return false;
        Car other = (Car) obj;
        if (carId == null) {
            if (other.carId != null)
                return false;
        } else if (!carId.equals(other.carId))
            return false;
        return true;
    }

	/**
	 * Orders by descending numeric id: for ids 100 and 200, the 100 car gets 1, so 200 sorts
	 * first. Both ids must parse as int; a null or non-numeric id makes Integer.valueOf throw
	 * NumberFormatException, while the fallback id 000000 reads as 0.
	 */
	@Override
	public int compareTo(Car another) {
		//Custom comparison function per carId
		if (another == null)
			return 1;
		else if(Integer.valueOf(another.carId).intValue() > Integer.valueOf(this.carId).intValue()){
			return 1;
		}
		else if(Integer.valueOf(another.carId).intValue() < Integer.valueOf(this.carId).intValue()){
			return -1;
		}
		else {
			return 0;
		}
	}


}
