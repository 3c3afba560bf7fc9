package com.welsario.controller;

/**
 * Classe de configuration de build
 * Fournit les constantes liées à la configuration de l'application
 */
public final class BuildConfig {
    
     // Si true, l'application est en mode debug
     public static final boolean DEBUG = false;
    
     // ID de l'application
     public static final String APPLICATION_ID = "com.welsario.controller";
    
     // Nom du type de build
     public static final String BUILD_TYPE = "release";
    
     // Code de version de l'application
     public static final int VERSION_CODE = 17;
    
     // Nom de version de l'application
     public static final String VERSION_NAME = "0.17";
}
