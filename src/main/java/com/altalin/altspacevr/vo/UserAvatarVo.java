/*
 * Maps a user's avatar JSON, nested as config then avatar, onto three levels of Serializable
 * objects. The innermost Avatar keeps identifiers in public fields, while its colors and textures
 * sit in private arrays read through getters whose @JsonProperty names give the hyphenated JSON
 * keys. Unknown keys are skipped at the top and innermost levels.
 */
package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAvatarVo implements Serializable {
    private static final long serialVersionUID = 340126900563897225L;

    public Config config;

    public class Config implements Serializable {
        private static final long serialVersionUID = -8372233699245169431L;

        public Avatar avatar;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public class Avatar implements Serializable {
            private static final long serialVersionUID = 7930776265092467208L;

            public String avatar_sid;
            public String embodiment_asset_identifier;
            public String embodiment_asset_version;

            /**
             * These private arrays have no setters here; they are exposed only through the
             * annotated getters below.
             */
            private String[] primaryColor;
            private String[] rubenoidMaleTexture1,rubenoidMaleTexture2,rubenoidMaleTexture3,
                    rubenoidFemaleTexture1,rubenoidFemaleTexture2,
                    rubenoidFemaleTexture3;
            /**
             * Unlike the other arrays, the highlight color holds ints rather than strings.
             */
            private int[] highlightColor;

            /**
             * Names this property "primary-color" in JSON, since a hyphen cannot appear in a Java
             * identifier.
             */
            @JsonProperty("primary-color")
            public String[] getPrimaryColor() {
                return primaryColor;
            }


            @JsonProperty("highlight-color")
            public int[] getHighlightColor(){
                return highlightColor;
            }

            /**
             * Each texture getter pairs one of the six private arrays with its hyphenated key,
             * e.g. rubenoidMaleTexture1 with "rubenoid-male-texture-1".
             */
            @JsonProperty("rubenoid-male-texture-1")
            public String[] getRubenoidMaleTexture1(){
                return rubenoidMaleTexture1;
            }
            @JsonProperty("rubenoid-male-texture-2")
            public String[] getRubenoidMaleTexture2(){
                return rubenoidMaleTexture2;
            }
            @JsonProperty("rubenoid-male-texture-3")
            public String[] getRubenoidMaleTexture3(){
                return rubenoidMaleTexture3;
            }

            @JsonProperty("rubenoid-female-texture-1")
            public String[] getRubenoidFemaleTexture1(){
                return rubenoidFemaleTexture1;
            }
            @JsonProperty("rubenoid-female-texture-2")
            public String[] getRubenoidFemaleTexture2(){
                return rubenoidFemaleTexture2;
            }
            @JsonProperty("rubenoid-female-texture-3")
            public String[] getRubenoidFemaleTexture3(){
                return rubenoidFemaleTexture3;
            }

        }
    }
}
