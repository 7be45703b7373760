/*
 * A sound message between two users, with a timestamp string, passed between Android components as
 * a Parcelable and ordered by time. The timestamp is parsed as UTC in the pattern
 * yyyy-MM-dd'T'HH:mm:ss. That parsed time drives getFormattedHour, getDateRelative, which picks a
 * string resource id such as today or this week, and compareTo. A timestamp that cannot be parsed
 * is treated as the current moment.
 */
package com.norvavio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvavio.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MinionMessage implements Parcelable, Comparable<MinionMessage>{

    private String msgID;
    private String sender;
    private String receiver;
    private String soundID;
    private String date;
    private String dateFormat;
    private String txtMsg;
    private boolean read;

    public MinionMessage() {
    }

    /**
     * Reads the five fields in the same order writeToParcel writes them; changing one order
     * without the other mixes up the fields.
     */
    public MinionMessage(Parcel in){
        sender = in.readString();
        soundID = in.readString();
        date = in.readString();
        receiver = in.readString();
        txtMsg = in.readString();
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getTextMessage() {
        return txtMsg;
    }

    public void setTextMessage(String textMessage) {
        this.txtMsg = textMessage;
    }

    public String getMsgID() {
        return msgID;
    }

    public String getSender() {
        return sender;
    }

    public boolean isRead() {
        return read;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getSoundID() {
        return soundID;
    }

    public void setSoundID(String soundID) {
        this.soundID = soundID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only sender, soundID, date, receiver and txtMsg are written, so msgID, dateFormat and read
     * come back with default values after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sender);
        dest.writeString(soundID);
        dest.writeString(date);
        dest.writeString(receiver);
        dest.writeString(txtMsg);
    }

    public static final Parcelable.Creator<MinionMessage> CREATOR = new Parcelable.Creator<MinionMessage>() {
        @Override
        public MinionMessage[] newArray(int size) {
            return new MinionMessage[size];
        }

        @Override
        public MinionMessage createFromParcel(Parcel in) {
            return new MinionMessage(in);
        }
    };

    /**
     * A new formatter is built on each call and set to UTC, so the stored string is read as UTC
     * time. If parsing fails, the stack trace is printed and the Date made beforehand, which holds
     * the current time, is returned.
     */
    private Date parseDate(){
        SimpleDateFormat formatterDateFromService =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        TimeZone tz = TimeZone.getTimeZone("UTC");
        formatterDateFromService.setTimeZone(tz);

        Date date = new Date();

        try {
            date =  formatterDateFromService.parse(this.date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * The pattern comes from the caller, and formatting uses the device's default time zone, so a
     * UTC time string is shown in local time.
     */
    public String getFormattedHour(String hourformat) {

        Date date = parseDate();

        SimpleDateFormat formatterDateToDisplay =
                new SimpleDateFormat(hourformat);
        return formatterDateToDisplay.format(date);

    }

    /**
     * Returns a string resource id, not text, and checks from the nearest day outward. For
     * example, a message five days old fails the checks for today, yesterday, two days and three
     * days, then falls between week and days3, which gives this_week. A message 10 days old gives
     * this_month, and one 40 days old gives more_than_month.
     */
    public int getDateRelative() {

        int reldate = 0;
        Date date = parseDate();

        Calendar today = Calendar.getInstance();
        Calendar messageDate = Calendar.getInstance();
        messageDate.setTime(date);

        if (isSameDay(today, messageDate)) {
            reldate = R.string.today;
        }else{
            // Each reference Calendar starts at the current instant and only its day changes, so
            // the day checks use calendar days while the week and month bounds keep the current
            // time of day.
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR,-1);
                if(isSameDay(yesterday, messageDate)){
                    reldate = R.string.yesterday;
                }else{
                    Calendar days2 = Calendar.getInstance();
                    days2.add(Calendar.DAY_OF_YEAR, -2);
                    if(isSameDay(days2, messageDate)) {
                        reldate = R.string.two_days_ago;
                    }else{
                        Calendar days3 = Calendar.getInstance();
                        days3.add(Calendar.DAY_OF_YEAR, -3);
                        if(isSameDay(days3, messageDate)) {
                            reldate = R.string.three_days_ago;
                        }else{
                            // The month bound is 31 days back.
                            Calendar week = Calendar.getInstance();
                            week.add(Calendar.DAY_OF_YEAR, -7);

                            Calendar month = Calendar.getInstance();
                            month.add(Calendar.DAY_OF_YEAR, -31);
                            if(messageDate.after(week) && messageDate.before(days3)) {
                                reldate = R.string.this_week;
                            }else{
                                if(messageDate.after(month) && messageDate.before(week)) {
                                    reldate = R.string.this_month;
                                }else{
                                    // Every message that matches none of the earlier ranges ends
                                    // here, including one dated after the current moment but not
                                    // on today's date.
                                    reldate = R.string.more_than_month;
                                }
                            }
                        }

                    }
                }
        }

        return reldate;
    }

    /**
     * Two calendars match when era, year and day of year are all equal, so the time of day is
     * ignored. Null arguments raise IllegalArgumentException.
     */
    public boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Orders messages by their parsed time with the earliest first, and an unparseable timestamp
     * sorts as the moment of the call.
     */
    @Override
    public int compareTo(MinionMessage m) {
        Date myDate = parseDate();
        Date messageDate = m.parseDate();

        return myDate.compareTo(messageDate);
    }
}
