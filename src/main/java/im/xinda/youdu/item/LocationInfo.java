/*
 * Gathers one location fix and its address parts into mutable fields, then flattens them for web
 * pages. A caller maps the location service's numeric type with toType and stores the result with
 * setType, alongside the coordinates and address parts. Calling toJson then gives a fastjson
 * object whose keys match the field names, with the type written as its integer code rather than
 * its enum name.
 */
package im.xinda.youdu.item;

import com.alibaba.fastjson.JSONObject;

/**
 * A device location fix with its address, as handed to web pages.
 */
public class LocationInfo {
    /**
     * How the fix was made; value is the code web pages receive.
     */
    public enum Type {
        /**
         * The codes run from 0 to 3 in declaration order, so Fail is 0, the value a web page sees
         * when no fix was made.
         */
        Fail(0), Gps(1), Network(2), Cache(3);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Latitude and longitude stay 0.0 until set, so a record with no fix still carries a numeric
     * position in its JSON.
     */
    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;
    /**
     * Defaults to Fail, so a record whose type was never set reports code 0.
     */
    private Type type = Type.Fail;
    private String address;
    private String province;
    private String city;
    private String district;
    private String street;
    private String streetNum;
    private String cityCode;
    private String adCode;

    /**
     * Maps the location service's type code: 1 satellite; 5, 6 and 8 (Wi-Fi, cell, offline) the
     * network; 2, 4 and 9 a cached fix; anything else a failure.
     */
    public static Type toType(int locationType) {
        // For example, a location type of 6 falls through cases 5, 6 and 8 to Network, which gives
        // code 2 in the JSON. Codes such as 3 or 7 match no case and give Fail.
        switch (locationType) {
            case 1:
                return Type.Gps;
            case 5:
            case 6:
            case 8:
                return Type.Network;
            case 2:
            case 4:
            case 9:
                return Type.Cache;
            default:
                return Type.Fail;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public void setStreetNum(String streetNum) {
        this.streetNum = streetNum;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("accuracy", accuracy);
        json.put("time", time);
        // Writes the int code, not the enum constant, so Network appears as 2 and Cache as 3.
        json.put("type", type.getValue());
        // Any address part that was never set is put in as a null value.
        json.put("address", address);
        json.put("province", province);
        json.put("city", city);
        json.put("district", district);
        json.put("street", street);
        json.put("streetNum", streetNum);
        json.put("cityCode", cityCode);
        json.put("adCode", adCode);
        return json;
    }
}
