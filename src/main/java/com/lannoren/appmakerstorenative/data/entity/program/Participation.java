/*
 * Gson fills programData from "program_data"; ParticipationsList gives a concrete list type for
 * whole-array replies.
 */
package com.lannoren.appmakerstorenative.data.entity.program;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A user's run through a program.
 */
public class Participation {

    @SerializedName("program_data")
    public Program programData;

    public static class ParticipationsList extends ArrayList<Participation> {
    }
}
