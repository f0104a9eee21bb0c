package com.lannoren.appmakerstorenative.data.entity.program;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Program {

    public long id;

    public List<Step> steps;

    /**
     * Gadget opened from the program, if any.
     */
    @SerializedName("attached_gadget_id")
    public Long attachedGadgetId;

    /**
     * Key of the attached gadget, looked up on the device; not part of the JSON.
     */
    public transient String attachedGadgetKey;

    /**
     * A named list type, so Gson keeps the element type.
     */
    public static class ProgramsList extends ArrayList<Program> {
    }
}
