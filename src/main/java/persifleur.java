import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.awt.Color;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;

public class persifleur extends PApplet {

    //---------------------------------------------------------------------
    //////////// VARIABLES GÉNÉRALES

    // Création de tableaux d'images pour le Film et les backgrounds (l'animation du papier blanc)
    PImage[] sequence = new PImage[5113];
    int nombreFramesBackgroundAnim = 41;                    // nombres de frames de l'animation du background
    int nombreWords = 219;                                  // nombre total de "words" (phrases) du tableau des chapitres du film
    /**
     * Audio position in ms divided by 40 gives the frame number, i.e. 25 frames per second. For
     * example, 4000 ms gives frame 100. sequence has 5113 slots, so the position must stay below
     * 5113 × 40 = 204 520 ms.
     */
    float constantDivise = 40;                              // Diviseur pour convertir la position audio (ms) en numéro de frame
    int tailleFilmX = 214;                                  // Largeur des vidéos du film
    int tailleFilmY = 80;                                   // Hauteur des vidéos du film   (hauteur)
    int decalWord = -1;                                     // Décalage des timecodes des words (en frames)

    //---------------------------------------------------------------------
    // Variables générales diverses
    int durationFreezeMouse = 1000;                         // Durée en millisecondes pendant laquelle un mouvement de souris reste actif

    int tailleGomme = 20;                                   // Taille radius de la gomme

    //---------------------------------------------------------------------
    // Timecodes des parties actives du scénario (outils de dessin : encre et gomme) ////////
    /**
     * Every range test on these timecodes uses strict < and >. A frame exactly equal to a bound,
     * such as 190, belongs to neither the ink parts nor the click parts.
     */
    float tc01 = 0;
    float tc02 = 190;
    float tc03 = 340;
    float tc04 = 387;
    float tc05 = 403;
    float tc06 = 437;
    float tc07 = 492;
    float tc08 = 522;
    float tc09 = 592;
    float tc10 = 618;
    float tc11 = 654;

    float tc12 = 2162;
    float tc13 = 2183;
    float tc14 = 2341;
    float tc15 = 2377;

    float tc16 = 4112;
    float tc17 = 4121;
    float tc18 = 4175;
    float tc19 = 4208;
    float tc20 = 4232;
    float tc21 = 4245;

    float tc22 = 4369;
    float tc23 = 4386;

    //---------------------------------------------------------------------
    // Historique des positions de la souris
    int numStoring = 150;
    /**
     * Fixed capacity. numStoring is reassigned in draw and must not exceed it.
     */
    float[] storingMx = new float[numStoring];
    float[] storingMy = new float[numStoring];

    //---------------------------------------------------------------------
    AudioPlayer player;
    Minim minim;

    PImage[] backgroundPapierAnim = new PImage[nombreFramesBackgroundAnim];     // création de mon tableau d'images pour la séquence papier -> pour mon background
    PImage souris;
    PFont font;

    float easing;                                                               // valeur "d'inertie" souris (et donc de la video), plus elle est petite, plus le "décalage" est lent et inertiel

    // Variables de ma souris et de mon affichage vidéo
    float px;                                                                   // Position lissée en x de la souris
    float py;                                                                   // Position lissée en y de la souris

    int intpx;
    int intpy;

    int decalSourisX = 5;                                                       // Décalage en X de la souris
    int decalSourisY = 5;                                                       // Décalage en Y de la souris
    //---------------------------------------------------------------------
    // Pour un dessin dans un PGraphics mettre ceci :
    PImage fond;
    PGraphics pgraphics;
    //---------------------------------------------------------------------
    boolean oneclick;                   // Est-ce qu'il y a eu un click ? oui.
    boolean bougeMouse = false;         // Variable qui correspond au déplacement de la souris (pour déplacer la vidéo du film
    boolean draggeMouse = false;        // Variable qui correspond au draggage souris (pour déplacer la vidéo du film
    int nombreClick = 0;                // nombre de clicks effectués
    boolean word;
    int wordDraw;
    int loopIndex;
    int compte;
    int compteW;
    int startTime;
    int word0001;
    int word0002;
    int word0003;
    int word0004;
    // Vrai pendant les passages où le tracé à l'encre est actif
    boolean traitEncreActif = false;

    //---------------------------------------------------------------------
    // Variables d'enregistrement de screenshot
    String screenshotName;
    //---------------------------------------------------------------------
    // Variables d'affichage du FrameRate
    boolean showFramerate;
    //---------------------------------------------------------------------
    // Tableaux de words (phrases du film) liées aux modes d'interactions et à certains filtres
    int[] words = new int[nombreWords];         // Timecodes de début de chaque word
    int[] wordActive = new int[nombreWords];    // Tableau des chapitres actifs : est-ce qu'un word a dépassé son timecode ?
    int[] compteWord = new int[nombreWords];    // Ajout de 1 au compte word à chaque frame où le word est dépassé
    int compteW0001;
    //---------------------------------------------------------------------
    boolean followTC;                           // Si vrai, le film suit la souris sous forme de segment

    //---------------------------------------------------------------------
    PImage test;
    PImage menu;
    int fadeScreenshot = 0;
    boolean eraseActive = false;

    //---------------------------------------------------------------------
    //---------------------------------------------------------------------
    // PArtie DRAWING (Dessin)
    //---------------------------------------------------------------------
    //---------------------------------------------------------------------
    // Variables liées aux trajectoires
    float[] trajectoireX = new float[4];    // tableau de la trajectoire en X
    float[] trajectoireY = new float[4];    // tableau de la trajectoire en Y
    float[] trajectoireDirectionX = new float[4];   // tableau de la direction de la trajectoire en X
    float[] trajectoireDirectionY = new float[4];   // tableau de la direction de la trajectoire en Y
    float trajectoireScale;     // l'échelle de ma trajectoire
    float trajectoireRandomAmplitude;   // amplitude (en pixels) des cassures aléatoires
    float trajectoireDepartX;
    float trajectoireDepartY;
    int iTrajectoire;

    //---------------------------------------------------------------------
    // Tableaux pour mes taches blanches
    PImage[] random_taches_white = new PImage[6];

    //---------------------------------------------------------------------
    // FUNCTION DRAW
    //---------------------------------------------------------------------
    // Paramètres de dessins
    float imageAlpha = 90;
    float eraserRadius = 20;
    float minDistance = 0;
    float zoom = 1f;

    //---------------------------------------------------------------------
    // Variable d'étayage du mode drawing
    boolean drawing = false;
    boolean shiftDown = false;

    //---------------------------------------------------------------------
    int pointCount = 0;
    ArrayList pointList = new ArrayList();

    //---------------------------------------------------------------------
    // DRAWLINE
    //---------------------------------------------------------------------
    //Paramètres
    boolean invertBackground = false;   // Fond noir ?! n'est plus utilisé.
    float lineWeight = 100;             // Poids de la ligne
    float lineAlpha;                    // opacité de la ligne
    boolean connectAllPoints = true;    // Relier tous les points
    float connectionRadius = 110;       // Rayon de "réceptivité" de mon tracé
    int drawIndex = 0;                  // Index du prochain point à relier aux précédents
    float minHueValue = 0;              // Valeur minimum de teinte (couleur)
    float maxHueValue = 0;              // Valeur maximum de teinte (couleur)
    float saturationValue = 0;          // Valeur de saturation pour les couleurs des lignes (réglage)
    float brightnessValue = 0;          // La luminance, même réglage
    boolean invertHue = false;

    //---------------------------------------------------------------------
    // Déplacement du dessin
    boolean dragging = false;
    float offsetX = 0, offsetY = 0;
    float clickX = 0, clickY = 0;
    float clickOffsetX = 0, clickOffsetY = 0;

    int playerPositionFrame;

    //---------------------------------------------------------------------
    // Position du segment qui suit la souris
    float[] xFollow = new float[1];
    float[] yFollow = new float[1];

    float segLength = 49; // longueur d'un segment

    //******************************************************************************
    //////////// FUNCTION SETUP
    //******************************************************************************
    //---------------------------------------------------------------------

    public void setup() {
        menu = loadImage("Menu02.jpg");

        //---------------------------------------------------------------------
        // Timecodes des parties actives ((questions / réponses du scenario)) ////////////////////////////////////
        words[2] = 204 + decalWord;
        words[3] = 246 + decalWord;
        words[5] = 285 + decalWord;
        words[8] = 312 + decalWord;
        words[10] = 329 + decalWord;
        words[11] = 392 + decalWord;
        words[12] = 398 + decalWord;
        words[13] = 447 + decalWord;
        words[14] = 463 + decalWord;
        words[15] = 484 + decalWord;
        words[17] = 534 + decalWord;
        words[19] = 550 + decalWord;
        words[21] = 562 + decalWord;
        words[24] = 585 + decalWord;
        words[25] = 620 + decalWord;
        words[26] = 628 + decalWord;
        words[27] = 637 + decalWord;
        words[28] = 643 + decalWord;
        words[29] = 864 + decalWord;
        words[30] = 874 + decalWord;
        words[33] = 930 + decalWord;
        words[34] = 961 + decalWord;
        words[35] = 975 + decalWord;
        words[38] = 996 + decalWord;
        words[41] = 1020 + decalWord;
        words[42] = 2068 + decalWord;
        words[44] = 2097 + decalWord;
        words[48] = 2139 + decalWord;
        words[50] = 2155 + decalWord;
        words[52] = 2195 + decalWord;
        words[58] = 2398 + decalWord;
        words[62] = 2515 + decalWord;
        words[64] = 2653 + decalWord;
        words[65] = 2668 + decalWord;
        words[66] = 2785 + decalWord;
        words[69] = 2826 + decalWord;
        words[70] = 2855 + decalWord;
        words[73] = 2892 + decalWord;
        words[75] = 2922 + decalWord;
        words[79] = 2975 + decalWord;
        words[81] = 3043 + decalWord;
        words[84] = 3082 + decalWord;
        words[86] = 3171 + decalWord;
        words[87] = 3198 + decalWord;
        words[88] = 3221 + decalWord;
        words[89] = 3238 + decalWord;
        words[95] = 3262 + decalWord;
        words[105] = 3796 + decalWord;
        words[109] = 3822 + decalWord;
        words[112] = 3832 + decalWord;
        words[114] = 3859 + decalWord;
        words[115] = 3872 + decalWord;
        words[118] = 3897 + decalWord;
        words[120] = 3906 + decalWord;
        words[125] = 3975 + decalWord;
        words[128] = 4000 + decalWord;
        words[129] = 4012 + decalWord;
        words[133] = 4043 + decalWord;
        words[136] = 4069 + decalWord;
        words[138] = 4079 + decalWord;
        words[140] = 4090 + decalWord;
        words[142] = 4106 + decalWord;
        words[146] = 4139 + decalWord;
        words[148] = 4172 + decalWord;
        words[149] = 4211 + decalWord;
        words[151] = 4222 + decalWord;
        words[152] = 4251 + decalWord;
        words[156] = 4289 + decalWord;
        words[158] = 4309 + decalWord;
        words[159] = 4321 + decalWord;
        words[163] = 4349 + decalWord;
        words[166] = 4407 + decalWord;
        words[168] = 4421 + decalWord;
        words[173] = 1091 + decalWord;
        words[176] = 1243 + decalWord;
        words[177] = 1285 + decalWord;
        words[185] = 1381 + decalWord;
        words[187] = 1417 + decalWord;
        words[188] = 1450 + decalWord;
        words[190] = 1511 + decalWord;
        words[191] = 1525 + decalWord;
        words[192] = 1561 + decalWord;
        words[194] = 1609 + decalWord;
        words[197] = 1650 + decalWord;
        words[198] = 1684 + decalWord;
        words[202] = 1743 + decalWord;
        words[206] = 1890 + decalWord;
        words[208] = 1910 + decalWord;
        words[210] = 1927 + decalWord;
        words[214] = 1987 + decalWord;
        words[215] = 2015 + decalWord;
        words[216] = 2035 + decalWord;

        //---------------------------------------------------------------------
        // Ajustage des paramètres de réglage via le fichier texte settings.txt !
        String[] settings = loadStrings("settings/settings.txt");
        if (settings == null) {
            size(1024, 576, "processing.core.PGraphics2D");
        } else {
            // The settings file is read by line index. Lines 6, 9, 10, 13, 16, 19, 22, 25, 28, 31
            // and 34 are used, so it needs at least 35 lines. Any missing line throws instead of
            // falling back to the defaults.
            int sx = parseInt(settings[9]);  // Je convertis la string en integer grâce à parseInt
            int sy = parseInt(settings[10]);
            size(sx, sy, "processing.core.PGraphics2D");
        }

        cursor(ARROW);
        //---------------------------------------------------------------------
        minim = new Minim(this);

        smooth();
        //---------------------------------------------------------------------
        compte = 0;

        //---------------------------------------------------------------------
        // Je charge ma police "Courier-Oblique-20.vlw"
        font = loadFont("Courier-Oblique-20.vlw");

        //---------------------------------------------------------------------
        // Chargement de la bande son "Persifleur31.mp3"
        player = minim.loadFile("Persifleur31.mp3", 2048);

        //---------------------------------------------------------------------
        pgraphics = createGraphics(width, height, JAVA2D);
    }

    //******************************************************************************
    //////////// FUNCTION DRAW
    //******************************************************************************
    //---------------------------------------------------------------------
    public void draw() {
        // The settings are reread on every draw call, so edits to the file take effect while the
        // film runs. If the file is missing, each value uses its default.
        String[] settings = loadStrings("settings/settings.txt");
        if (settings == null) {
            easing = 0.3f;
        } else {
            easing = parseFloat(settings[19]); // Inertie de la souris lue dans settings.txt
        }
        frame.setBackground(new Color(0, 0, 0));

        if (nombreClick >= 1) {

            if (settings == null) {
                cursor(ARROW);
            } else {
                cursor(ARROW);
                // cursor(ARROW) runs first, so the pointer reappears when line 34 is switched back
                // to true.
                if (parseBoolean(settings[34]) == false) {
                    noCursor();
                }

            }

            player.play();

            if (eraseActive == true) {
                eraseFunction();
            }

            // Holding Shift erases as well as the right button.
            if ((keyPressed == true) && (key == CODED) && (keyCode == SHIFT)) {
                eraseFunction();
            }

            wordDraw = 0;

            // Frame courante du film, d'après la position de la bande son
            playerPositionFrame = parseInt(player.position() / constantDivise);
            String frameText = nf(playerPositionFrame, 7); // Je charge mon numéro de frame en 7 chiffres
            String frameFileName = "Persifleur41/Persifleur41_" + frameText + ".png"; // Je crée mon nom de fichier string de frame
            // The current frame is read from disk on every draw call, even when the frame number
            // has not changed. Every later use of sequence[playerPositionFrame] in this call
            // depends on this load coming first.
            sequence[playerPositionFrame] = loadImage(frameFileName); // Mon tableau de frames se charge
            frame.setTitle("MERCUR - Persifleur, Timecode : " + playerPositionFrame + ", Framerate : " + frameRate + traitEncreActif);

            ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
            // Position lissée du film par rapport à la souris
            px += (mouseX - px) * easing - decalSourisX;
            py += (mouseY - py) * easing - decalSourisY;

            intpx = (int) px;
            intpy = (int) py;
            ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

            //---------------------------------------------------------------------
            pgraphics.beginDraw();
            pgraphics.smooth();
            // Fill alpha is 0, so this rect leaves the accumulated drawing untouched. In this
            // sketch only eraseFunction takes marks off pgraphics, and setup replaces it with a
            // blank one.
            pgraphics.fill(255, 00);
            pgraphics.noStroke();
            pgraphics.rect(0, 0, width, height);

            //---------------------------------------------------------------------
            // Parties actives de l'outil "Encre"
            if ((playerPositionFrame < tc02) ||
                    ((playerPositionFrame > tc03) && (playerPositionFrame < tc04)) ||
                    ((playerPositionFrame > tc05) && (playerPositionFrame < tc06)) ||
                    ((playerPositionFrame > tc07) && (playerPositionFrame < tc08)) ||
                    ((playerPositionFrame > tc09) && (playerPositionFrame < tc10)) ||
                    ((playerPositionFrame > tc12) && (playerPositionFrame < tc13)) ||
                    ((playerPositionFrame > tc14) && (playerPositionFrame < tc15)) ||
                    ((playerPositionFrame > tc16) && (playerPositionFrame < tc17)) ||
                    ((playerPositionFrame > tc18) && (playerPositionFrame < tc19)) ||
                    ((playerPositionFrame > tc22) && (playerPositionFrame < tc23))) {
                // Ink parts: the film follows the pointer with the +20 px shift, and while the
                // button is held it is blended into the drawing.
                traitEncreActif = true;
            } else {
                traitEncreActif = false;
            }

            //---------------------------------------------------------------------
            if (oneclick == true && traitEncreActif == true) {
                // The destination matches the on-screen film position at the ink-part offset, so
                // the trail left in the drawing lines up with the visible film.
                pgraphics.blend(sequence[playerPositionFrame], 0, 0, width, height, intpx + decalSourisX * 4 - (tailleFilmX / 2), intpy + decalSourisY * 4 - (tailleFilmY / 2), tailleFilmX, tailleFilmY, BLEND);
            }

            //---------------------------------------------------------------------
            // Pour chaque word : activation selon le timecode et tracé des lignes dans le pgraphics
            //---------------------------------------------------------------------
            for (int wordIndex = 0; wordIndex < nombreWords; wordIndex++) {

                // Remise à zéro au début du film
                if (playerPositionFrame < 10) {
                    // Clears counters near the start so words fire again after a restart.
                    wordActive[wordIndex] = 0;
                    compteWord[wordIndex] = 0;
                }

                ///////////////////////////////////////////////////////////////////////
                if (playerPositionFrame > words[wordIndex]) {
                    wordActive[wordIndex] = 1;
                    compteWord[wordIndex] = compteWord[wordIndex] + 1;
                }

                //---------------------------------------------------------------------
                // Tracé actif juste après le timecode d'un word, ou au clic hors des parties "Encre"
                if ((compteWord[wordIndex] == 1) && (wordActive[wordIndex] == 1) ||
                        (compteWord[wordIndex] == 2) && (wordActive[wordIndex] == 1) ||
                        (compteWord[wordIndex] == 3) && (wordActive[wordIndex] == 1) ||
                        (oneclick == true && (playerPositionFrame > tc02 && playerPositionFrame < tc03)) ||
                        (oneclick == true && (playerPositionFrame > tc04 && playerPositionFrame < tc05)) ||
                        (oneclick == true && (playerPositionFrame > tc06 && playerPositionFrame < tc07)) ||
                        (oneclick == true && (playerPositionFrame > tc08 && playerPositionFrame < tc09)) ||
                        (oneclick == true && (playerPositionFrame > tc10 && playerPositionFrame < tc12)) ||
                        (oneclick == true && (playerPositionFrame > tc13 && playerPositionFrame < tc14)) ||
                        (oneclick == true && (playerPositionFrame > tc15 && playerPositionFrame < tc16)) ||
                        (oneclick == true && (playerPositionFrame > tc17 && playerPositionFrame < tc18)) ||
                        (oneclick == true && (playerPositionFrame > tc19 && playerPositionFrame < tc20)) ||
                        (oneclick == true && (playerPositionFrame > tc21 && playerPositionFrame < tc22)) ||
                        (oneclick == true && (playerPositionFrame > tc23))
                        ) {
                    colorMode(RGB, 255, 255, 255, 100);

                    // Position du point dans le repère du dessin
                    // Converts the pointer to drawing coordinates, undoing zoom around the centre
                    // and the drag offset. With zoom 1 and zero offsets this is just intpx + 20,
                    // intpy + 20.
                    float pointX = (intpx - width / 2 + decalSourisX * 4) / zoom - offsetX + width / 2;
                    float pointY = (intpy - height / 2 + decalSourisY * 4) / zoom - offsetY + height / 2;

                    if (pointCount > 0) {
                        PVector lastPoint = (PVector) pointList.get(pointCount - 1);
                        if (dist(pointX, pointY, lastPoint.x, lastPoint.y) > minDistance) {
                            pointList.add(new PVector(pointX, pointY));
                        }
                    } else {
                        pointList.add(new PVector(pointX, pointY));
                    }

                    pointCount = pointList.size();
                    if (settings == null) {
                        lineAlpha = 10f;
                    } else {
                        lineAlpha = parseInt(settings[25]);
                    }

                    if (settings == null) {
                        pgraphics.strokeWeight(1.5f);
                    } else {
                        pgraphics.strokeWeight(parseFloat(settings[28]));
                    }

                    pgraphics.stroke(0, lineAlpha);
                    pgraphics.strokeCap(ROUND);
                    pgraphics.noFill();

                    int deadline = millis() + 100;//Max milliseconds to allow.
                    colorMode(HSB, 360, 100, 100, 100);

                    // Each new point is joined to every earlier point, so total work grows with
                    // the square of the point count. The 100 ms budget stops a pass early, and
                    // since drawIndex is kept, the next qualifying pass resumes where this one
                    // stopped.
                    while (drawIndex < pointCount && millis() < deadline) {

                        for (int i = 0; i < drawIndex; i++) {
                            drawLine((PVector) pointList.get(drawIndex), (PVector) pointList.get(i));
                        }
                        drawIndex++;
                    }
                }

                boolean useBlend;
                if (settings == null) {
                    useBlend = true;
                } else {
                    useBlend = parseBoolean(settings[16]);
                }

                // The film is stamped into the drawing only on the first call after a word's
                // timecode, and only within durationFreezeMouse of the last move or drag.
                if (useBlend == true && compteWord[wordIndex] == 1 && wordActive[wordIndex] == 1 && (bougeMouse == true || draggeMouse == true)) {
                    // Incruste le film dans le dessin pendant que la souris bouge
                    pgraphics.blend(sequence[playerPositionFrame], 0, 0, width, height, intpx - (tailleFilmX / 2), intpy - (tailleFilmY / 2), tailleFilmX, tailleFilmY, BLEND);
                }
            }
            pgraphics.endDraw();

            // Fond Papier blanc... en mode noir et blanc ...
            //---------------------------------------------------------------------
            if (settings == null) {
                // The paper animation loops on the film frame, e.g. frame 100 gives 100 % 41 = 18,
                // file _00018.jpg.
                int backgroundIndex = playerPositionFrame % nombreFramesBackgroundAnim;
                String frameNumber = nf(backgroundIndex, 5);
                String frameName = "PAPIER_BLANC_ANIM_GRAY_JPG4/MERCUR_PERSILFEUR_PAPIERBLANC_" + frameNumber + ".jpg";
                backgroundPapierAnim[backgroundIndex] = loadImage(frameName);
                imageMode(CORNERS);
                image(backgroundPapierAnim[backgroundIndex], 0, 0, width, height);
            } else {

                if (parseBoolean(settings[6])) {
                    int backgroundIndex = playerPositionFrame % nombreFramesBackgroundAnim;
                    String frameNumber = nf(backgroundIndex, 5);
                    String frameName = "PAPIER_BLANC_ANIM_GRAY_JPG4/MERCUR_PERSILFEUR_PAPIERBLANC_" + frameNumber + ".jpg";
                    backgroundPapierAnim[backgroundIndex] = loadImage(frameName);
                    imageMode(CORNERS);
                    image(backgroundPapierAnim[backgroundIndex], 0, 0, width, height);
                } else {
                    colorMode(RGB, 255);
                    noStroke();
                    fill(255);
                    rect(0, 0, width, height);
                }
            }
            imageMode(CORNERS);
            // Drawn after the background so the accumulated lines stay on top of the paper.
            image(pgraphics, 0, 0);

            //---------------------------------------------------------------------
            // Affichage du film à l'écran
            if (followTC == false) {

                // Past frame 4424 the film no longer follows the pointer and stays centred.
                if (playerPositionFrame > 4424)
                {
                    imageMode(CENTER);
                    image(sequence[playerPositionFrame], width / 2, height / 2, tailleFilmX, tailleFilmY);
                } else {

                    imageMode(CORNER);
                    if (traitEncreActif == true) {
                        image(sequence[playerPositionFrame], intpx + decalSourisX * 4 - (tailleFilmX / 2), intpy + decalSourisY * 4 - (tailleFilmY / 2), tailleFilmX, tailleFilmY);
                    } else {
                        image(sequence[playerPositionFrame], intpx - (tailleFilmX / 2), intpy - (tailleFilmY / 2), tailleFilmX, tailleFilmY);
                    }
                }

                //---------------------------------------------------------------------
                // Affichage du FrameRate
                if (settings == null) {
                    showFramerate = false;
                } else {
                    showFramerate = parseBoolean(settings[31]);
                }

                if (showFramerate == true) {
                    fill(120);
                    noSmooth();
                    textFont(font, 12);
                    textAlign(RIGHT, BOTTOM);
                    textMode(MODEL);
                    text("Framerate : " + parseInt(frameRate), width - 7, height - 7);
                }

                //---------------------------------------------------------------------
                //---------------------------------------------------------------------
                // Historique des positions de la souris
                if (settings == null) {
                    numStoring = 45;
                } else {
                    // This value must be between 1 and 150, the capacity of storingMx/storingMy. 0
                    // makes the modulo below throw, and more than 150 indexes past the arrays.
                    numStoring = parseInt(settings[22]);
                }

                // Circular buffer: one slot is overwritten per draw call. Positions are stored
                // only while followTC is false.
                int storeIndex = frameCount % numStoring;
                storingMx[storeIndex] = mouseX;
                storingMy[storeIndex] = mouseY;

                // Ronds noirs sur le chemin de la souris, de taille croissante
                if (playerPositionFrame > 700 && playerPositionFrame < 1038) {
                    PImage rondImage = loadImage("rondsnoirs/rondsnoirs_0000000.png");

                    for (int k = 0; k < numStoring; k++) {
                        // k = 0 is the oldest stored slot (storeIndex + 1) and the last k is the
                        // newest one. Sizes grow with k, so the newest circle is the largest: k /
                        // 2 = 22 px with 45 slots.
                        int slot = (storeIndex + 1 + k) % numStoring;
                        blend(rondImage, 0, 0, width, height, parseInt(storingMx[slot] - 13), parseInt(storingMy[slot] - 13), k / 2, k / 2, BLEND);
                    }
                }

                //---------------------------------------------------------------------
                // Ronds noirs animés (16 images) sur le chemin de la souris
                if (playerPositionFrame > 2410 && playerPositionFrame < 2743) {

                    for (int k = 0; k < numStoring; k++) {
                        PImage[] images = new PImage[17];
                        // Cycles files 0–15 along the trail. Circle size equals k, so it grows
                        // toward the newest position.
                        String frameNumber = nf(k % 16, 7);
                        String frameName = "rondsnoirs/rondsnoirs_" + frameNumber + ".png";

                        images[k % 16] = loadImage(frameName);

                        int slot = (storeIndex + 1 + k) % numStoring;
                        blend(images[k % 16], 0, 0, width, height, parseInt(storingMx[slot]) - 20, parseInt(storingMy[slot]) - 20, k, k, BLEND);
                    }
                }

                //---------------------------------------------------------------------
                // Ronds noirs animés à l'envers, taille fixe
                if (playerPositionFrame > 3430 && playerPositionFrame < 3788) {

                    for (int k = 0; k < numStoring; k++) {
                        PImage[] images = new PImage[12];
                        // Plays the circle frames backwards. k % 11 = 0 gives file 11, 1 gives 10,
                        // down to 10 giving 1. The array of 12 holds index 11.
                        String frameNumber = nf(abs(k % 11 - 11), 7);
                        String frameName = "rondsnoirs/rondsnoirs_" + frameNumber + ".png";

                        images[abs(k % 11 - 11)] = loadImage(frameName);

                        int slot = (storeIndex + 1 + k) % numStoring;
                        imageMode(CORNER);
                        blend(images[abs(k % 11 - 11)], 0, 0, width, height, parseInt(storingMx[slot]) - 20, parseInt(storingMy[slot]) - 20, 40, 40, BLEND);
                    }
                }

            } else {
                // In follow mode, holding the button erases instead of drawing.
                if (oneclick == true) {
                    eraseFunction();
                }
                imageMode(CENTER);
                dragSegment(0, intpx, intpy);
            }
            //---------------------------------------------------------------------
            // Outils d'enregistrement du screenshot général  (.tiff) du Film Interactif
            if (playerPositionFrame == 4424 || playerPositionFrame == 4425) {
                saveFrame("Persifleur_Screenshot_" + year() + "-" + nf(month(), 2) + "-" + nf(day(), 2) + "_" + nf(hour(), 2) + "h" + nf(minute(), 2) + ".tif");
                screenshotName = "Persifleur_Screenshot_" + year() + "-" + nf(month(), 2) + "-" + nf(day(), 2) + "_" + nf(hour(), 2) + "h" + nf(minute(), 2) + ".tif";
            }

            //---------------------------------------------------------------------
            // Fin du délai après un mouvement de souris
            if (bougeMouse == true && (millis() - startTime) > durationFreezeMouse) {
                bougeMouse = false;
            }

            //---------------------------------------------------------------------
            if (draggeMouse == true && (millis() - startTime) > durationFreezeMouse) {
                draggeMouse = false;
            }

        }//----------------
        else {
            // Menu du film
            //---------------------------------------------------------------------
            image(menu, 0, 0, width, height);
        }

        // Fade_Screenshot IN
        if (playerPositionFrame > 5098 && playerPositionFrame < 5104) {
            colorMode(RGB, 255);
            // Alpha changes by 50 per draw call, not per film frame. How far the fade goes depends
            // on how many calls land in this window.
            fadeScreenshot = fadeScreenshot + 50;
            fill(255, fadeScreenshot);
            rect(0, 0, width, height);
        }

        // Fade_Screenshot OUT
        if (playerPositionFrame > 5103 && playerPositionFrame < 5109) {
            colorMode(RGB, 255);
            fadeScreenshot = fadeScreenshot - 50;
            fill(255, fadeScreenshot);
            rect(0, 0, width, height);
        }

        // Screenshot note
        if (playerPositionFrame > 5104) {
            noStroke();
            colorMode(RGB, 255);
            fill(255, 230);
            rect(0, height - 50, width, height);

            fill(120);
            noSmooth();
            textFont(font, 12);
            textAlign(LEFT, BOTTOM);
            textMode(MODEL);
            text("Screenshot saved as : \n" + sketchPath + "/" + "\n" + screenshotName, 7, height - 7);
        }
    }

    //******************************************************************************
    //////////// FUNCTIONS AVEC PARAMETRES DIVERS
    //******************************************************************************
    //---------------------------------------------------------------------
    //---------------------------------------------------------------------
    //// FUNCTION  DRAWLINE  /////////////////////////////////////////////////////////////////////////////////
    public void drawLine(PVector p1, PVector p2) {
        float distBetweenPoints = PVector.dist(p1, p2);    //Calculate the distance between the two points
        // t falls from 1 at distance 0 to 0.5 at connectionRadius 110. Raised to the 6th power,
        // that is 1/64 ≈ 0.016, so line alpha drops sharply with distance.
        float t = 1.0f / (1 + (distBetweenPoints / connectionRadius));   // Valeur qui décroît avec la distance
        float mappedT = pow(t, 6);

        if (distBetweenPoints <= connectionRadius) {
            if (invertHue == false) {
                float h = map(mappedT, 0, 1, minHueValue, maxHueValue) % 360;
            } else {
                float h = map(1 - mappedT, 0, 1, minHueValue, maxHueValue) % 360;
            }

            /// COLOR ---------------------------
            if (playerPositionFrame > 12697) {
                pgraphics.stroke(0, mappedT * random(0, 20) + (drawIndex % 2 * 2));
            } else {
                // Alpha is mappedT * lineAlpha, plus 2 on odd drawIndex values. With lineAlpha 10,
                // a line of length 0 gets alpha 10 (or 12) and one of 110 px gets about 0.16 (or
                // 2.16). Its gray level is random on every line.
                pgraphics.stroke(random(0, 255), mappedT * lineAlpha + (drawIndex % 2 * 2));
            }
            pgraphics.line(p1.x, p1.y, p2.x, p2.y);
        }
    }

    public void reset() {
        // Without this, new points would be joined to old ones. The pixels already in pgraphics
        // stay.
        pointList.clear();
        pointCount = 0;
        drawIndex = 0;
        offsetX = 0;
        offsetY = 0;
    }

    //---------------------------------------------------------------------
    // Fonction mousePressed
    public void mousePressed() {
        if (mouseButton == LEFT) {
            drawing = true;
            // The first left click leaves the menu and starts playback.
            nombreClick++;
            oneclick = true;
            compte = 0;
            compte++;
        }
        if (mouseButton == RIGHT) {
            eraseActive = true;
        }
    }

    // Relâchement de la souris
    //---------------------------------------------------------------------
    public void mouseReleased() {
        oneclick = false;
        drawing = false;
        eraseActive = false;

        if (dragging == true) {
            dragging = false;
            // Starting drawIndex at 0 makes the next drawing pass reconnect every stored point.
            drawIndex = 0;
        }

        // After the end of the film, releasing the button rebuilds the audio and a blank drawing
        // through setup. nombreClick stays at 1 or more, so playback restarts right away without
        // the menu, and frames below 10 clear the word counters.
        if (playerPositionFrame > 5110) {
            player.close();
            reset();
            setup();
        }
    }

    //---------------------------------------------------------------------
    // Function pour le FREEZE / BLOCK de la souris :
    public void mouseMoved() {
        bougeMouse = true;
        startTime = millis();
    }

    //---------------------------------------------------------------------
    public void mouseDragged() {
        draggeMouse = true;
        startTime = millis();
    }

    //---------------------------------------------------------------------
    //// FUNCTION DE DRAG SEGMENT : segment qui suit la souris et affiche le film
    public void dragSegment(int i, float xin, float yin) {
        // Keeps the follower exactly segLength (49 px) behind the pointer along the line joining
        // them. The film is drawn rotated at that angle.
        float dx = xin - xFollow[i];
        float dy = yin - yFollow[i];
        float angle = atan2(dy, dx);
        xFollow[i] = xin - cos(angle) * segLength;
        yFollow[i] = yin - sin(angle) * segLength;
        segment(xFollow[i], yFollow[i], angle);
    }

    //---------------------------------------------------------------------
    public void segment(float x, float y, float a) {
        pushMatrix();
        translate(x, y);
        rotate(a);
        image(sequence[playerPositionFrame], 0, 0, tailleFilmX, tailleFilmY);
        popMatrix();
    }

    //---------------------------------------------------------------------
    // FUNCTION ERASE : efface le dessin autour de la souris
    //---------------------------------------------------------------------
    //---------------------------------------------------------------------
    public void eraseFunction() {
        String[] settings = loadStrings("settings/settings.txt");
        if (settings != null) {
            tailleGomme = parseInt(settings[13]);
        }

        // Erased pixels become fully transparent, so the background drawn under pgraphics shows
        // through.
        int c = color(0, 0);

        pgraphics.beginDraw();

        // loadPixels must come before writing pixels, and updatePixels after, or the edits are not
        // applied.
        pgraphics.loadPixels();
        // Tests every pixel of the canvas on each call, e.g. 1024 × 576 = 589 824 distance checks,
        // with the plain mouse position as centre.
        for (int x = 0; x < pgraphics.width; x++) {
            for (int y = 0; y < pgraphics.height; y++) {
                if (dist(x, y, mouseX, mouseY) <= tailleGomme) {
                    int loc = x + y * pgraphics.width;
                    pgraphics.pixels[loc] = c;
                }
            }
        }
        pgraphics.updatePixels();
        pgraphics.endDraw();
    }

    //******************************************************************************
    //////////// MAIN :
    //******************************************************************************
    //---------------------------------------------------------------------
    // The sketch starts on the renderer that size() names, so size() in setup only resizes it and
    // --present centres the sketch area at its real size, not at the default 100 × 100.
    public String sketchRenderer() {
        return "processing.core.PGraphics2D";
    }

    //---------------------------------------------------------------------
    public static void main(String args[]) {
        // --present opens the sketch full screen around the sketch area.
        PApplet.main(new String[]{"--present", "--bgcolor=#666666", "--stop-color=#cccccc", "persifleur"});
    }
}
