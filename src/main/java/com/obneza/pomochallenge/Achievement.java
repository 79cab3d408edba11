package com.obneza.pomochallenge;

/**
 * Plain holder. The listing builds copies whose title and past description carry ready-to-show
 * text.
 */
public class Achievement {

    int _id;
    String _title;
    String _description;
    String _description_past;
    boolean _pro;
    boolean _earned;
    /**
     * Time the achievement was earned. The listing stores 0 when it is not earned or is locked.
     */
    long _earnedOn;

    // Getting icon
    int _icon;

    static final int BIGGER_SHOVEL = 26;


    // Constructor
    public Achievement(
		int id,
        String title,
        String description,
		String description_past,
		Integer icon_id,
		boolean pro,
		boolean earned,
		long earnedOn)
	{
        this._id = id;
        this._title = title;
        this._description = description;
        this._description_past = description_past;
        // The Integer argument is unboxed here, so a null icon_id throws NullPointerException.
        this._icon = icon_id;
		this._pro = pro;
		this._earned = earned;
		this._earnedOn = earnedOn;
    }
	
	// Getting ID
    public int get_id() {
        return this._id;
    }

    // Getting title
    public String get_title() {
        return this._title;
    }

    // Getting description
    public String get_description() {
        return this._description;
    }
	
	// Getting past description text
    public String get_description_past() {
        return this._description_past;
    }

	// Getting icon ID (Integer)
    public Integer get_icon_id() {
        return this._icon;
    }
	
	// Getting whether it's Pro-only
    public boolean is_pro() {
        return this._pro;
    }
	
	// Getting whether it was earned
    public boolean is_earned() {
        return this._earned;
    }
}
