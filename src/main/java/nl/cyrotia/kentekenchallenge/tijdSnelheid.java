package nl.cyrotia.kentekenchallenge;

import java.util.Date;

// een snelheidsmeting met het moment waarop die gedaan is
public class tijdSnelheid {

    public Date tijd;

    public float snelheid;

    public tijdSnelheid(float snelheid) {
        this.tijd = new Date();
        this.snelheid = snelheid;
    }
}
