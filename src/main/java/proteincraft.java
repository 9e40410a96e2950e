/*
 * A Processing game in which the player builds a protein chain. Floating tRNA shapes are grabbed
 * with the mouse or with up to four tracked controllers and dropped onto the mRNA codon at the
 * playhead. After each match from the second codon onward, the ribosome crank must be dragged
 * round before the strand slides one slot left. draw() runs a stage machine (title, scroll, mRNA
 * arrival, play) and reads shared state: mrna.playhead, each tRNA's stage, each controller's
 * picked/targ and ribo.crankon. receive() fills controller positions from UDP datagrams, and
 * because it and draw() are both synchronized on the applet, a frame never sees a half-written
 * controller.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSnippet;
import ddf.minim.Minim;

import hypermedia.net.UDP;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class proteincraft extends PApplet {
	int testx;
	int testy;
	UDP udp;
	Minim minim;
	boolean animeSound;
	/**
	 * Divisors that map tracked coordinates to the screen, e.g. x = testx * raw / upperx, so a raw
	 * x of 1.84 on a 1920-wide display gives 960.
	 */
	float upperx = 3.68f, uppery = 2.56f, upperz = 1.38f;
	
	titlescreen title;
	rigidController[] controllers = new rigidController[4];
	sfxcontrol sfx;
	roadmap rm;
	mRNA mrna;
	tRNA[] trnas;
	/**
	 * Number of codon slots on the strand: index 0 is the start codon and index nos-1 is the stop
	 * codon.
	 */
	int nos = 18;
	/**
	 * Size of the tRNA pool; the per-frame update and pickup loops in draw() only cover indices
	 * below nos.
	 */
	int tot = 36;
	int mox = 200;
	PFont font;
	int numRigidBodies = 0;
	float ribo_x;
	int rc = color(115, 176, 129);
	/**
	 * True while the mouse holds a tRNA (pid) or the crank; cleared only in mouseReleased().
	 */
	boolean picked = false;
	/**
	 * Becomes true on the first correct placement and gates ribosome drawing and mouse crank
	 * grabs.
	 */
	boolean play = false;
	/**
	 * Set once the finished chain reaches screen centre; starts the closing ring and blocks the UP
	 * key mode toggle.
	 */
	boolean rim = false;
	timer sw = new timer();
	int pid = 0;
	ribosome ribo;
	boolean on = false;
	int gamestage = 0;
	/**
	 * Display mode: 0 draws codons as notched shapes, 1 as letters; toggled by the UP key.
	 */
	int mode = 0;
	/**
	 * Radius of the expanding ring in letter mode; codons and tRNAs closer than redius*0.48 to the
	 * ribosome switch to letter display.
	 */
	float redius = 0;
	float rimRedius = 0;
	starfield stta;
	String[] ps = {"MARVELOUS PLAY!", "FANTASTIC PLAY!", "EXCELLENT PLAY!", "TERRIFIC PLAY!", "SUPER COOL PLAY!", "EPIC PLAY!"};
	int psid=0;
	public void settings(){
		size( displayWidth, displayHeight, P3D);
		smooth();
	}
	public void setup(){
		background(0);
		testx = displayWidth;
		testy = displayHeight;
		// One progress dot per codon except the stop codon, matching the nos-1 slots that can be
		// filled.
		rm = new roadmap(nos - 1);
		stta = new starfield();
		trnas = new tRNA[tot];
		mrna = new mRNA(nos, mox);
		ribo_x = mrna.pox + mrna.tlength / 2;
		font = loadFont("AndaleMono-80.vlw");
		textAlign(CENTER);
		title = new titlescreen();
		psid=(int) random(ps.length);
		// The first nos-1 tRNAs copy the exact codons of mrna.data[0..nos-2], so every fillable
		// slot has at least one matching tRNA; the rest use random triplets, and their name index
		// is aminoIndex+1 because aminoName[0] belongs to the start codon. The stop codon (index
		// nos-1) is left out because its column 6 holds 90, beyond aminoName.
		for(int i = 0; i < tot; i++) {
			if(i >= nos - 1) {
				int aminoIndex = (int) random(mrna.aminoData.length);
				trnas[i] = new tRNA(mrna.aminoData[aminoIndex], mrna.tlength, mrna.spacing, mrna.t_w,mrna.aminoName[aminoIndex+1]);
			} else {
				println(i);
				trnas[i] = new tRNA(mrna.data[i], mrna.tlength, mrna.spacing, mrna.t_w,mrna.aminoName[mrna.data[i][6]]);
			}
		}
		// Ribosome centre sits over the first slot (mox + 50 = 250); tlength becomes the spacing
		// of its three slot outlines.
		ribo = new ribosome(mox + mrna.tlength / 2, mrna.myGoal, mrna.tlength);
		controllers[0] = new rigidController(color( 81,184,28 ));//Green
		controllers[1] = new rigidController(color( 239,157,28 ));//Orange
		controllers[2] = new rigidController(color( 51, 153, 255 ));//Blue
		controllers[3] = new rigidController(color( 255,249,94 ));//Yellow
		// The UDP library calls receive() for each datagram arriving on port 1511.
		udp = new UDP(this, 1511);
		udp.listen(true);
		minim=new Minim(this);
		sfx=new sfxcontrol();
		animeSound=false;
	}
	/**
	 * Synchronized with receive() so controller positions cannot change partway through a frame.
	 */
	public synchronized void draw(){
		background(0);
		switch(gamestage) {
			case 0://Titlescreen
				textFont(font, 72);
				stta.update();
				fill(255);
				text("Proteincraft", testx / 2, testy / 2);
				textFont(font, 24);
				text("click", testx / 2, testy / 2 + 88);
				title.update();
				// The mouse path skips sw.start(); only the controller path starts the timer here.
				if(mousePressed)
					gamestage=1;
				int pressed = 0;
				for(int i = 0; i < 4; i++) {
					// position[2] is the normalized height; above 0.35 counts as a press, and
					// three of the four controllers must press at once.
					if(controllers[i].position[2] > 0.35f) {
						pressed++;
						fill(255);
					} else {
						fill(controllers[i].c);
					}
				}
				if(pressed >= 3) {
					gamestage=1;
					sw.start();
					noFill();
				}
				break;
			case 1://intro scroll
				textFont(font, 72);
				fill(255);
				// The star centre moves up 10 px per frame; on a 1080-high display it goes from
				// 540 to below -1200 in 175 frames.
				stta.centerY-=10;
				stta.update();
				println(stta.centerY);
				if(stta.centerY<-1200)
					gamestage=2;
				break;
			case 2://mRNA arrival
				stta.centerY-=10;
				stta.update();
				// Eases my toward myGoal by 3% of the gap per frame; the 200 px gap takes about
				// 250 frames to shrink below 0.1, then it snaps exactly.
				mrna.my+=(mrna.myGoal-mrna.my)*0.03f;
				mrna.update();
				if(abs(mrna.myGoal-mrna.my)<0.1f){
					mrna.my=mrna.myGoal;
					textFont(font, 42);
					gamestage=3;
					sw.start();
					noFill();
				}
				break;
			case 3://play!
				if(animeSound)
					sfx.update();
				// In letter mode the reveal ring grows 25 px per frame until its diameter passes
				// twice the screen width.
				if(mode == 1 && rim == false) {
					if(redius < testx * 2) {
						redius += 25;
						fill(255, 100);
						ellipse(mox + mrna.tlength/2, mrna.my, redius, redius);
						fill(0);
						ellipse(mox + mrna.tlength/2, mrna.my, redius - 20, redius - 20);
						noFill();
					}
				}
				if(rim == true) {
					if(rimRedius < testx * 1.3f) {
						rimRedius += 26;
						fill(255, 100);
						ellipse((testx / 2) + 30, testy / 2, rimRedius, rimRedius);
						fill(0);
						ellipse((testx / 2) + 30, testy / 2, rimRedius-25, rimRedius-25);
						fill(255);
						// While the ring grows, a random praise line is picked every frame; after
						// that the fixed choice psid is shown.
						text(ps[(int)random(ps.length)], testx / 2, testy / 2 + 240);
						noFill();
					} else {
						text(ps[psid], testx / 2, testy / 2 + 240);
					}
				}
				for(int i = 0;i < 4;i++) {
					// A drop counts when the controller holds a tRNA, no crank is pending, it is
					// below my-120, its x lies in the playhead slot [destx + playhead*tlength,
					// destx + (playhead+1)*tlength), and all three codon types equal the slot's
					// template types.
					if(controllers[i].picked == true && ribo.crankon == false && controllers[i].position[1] > mrna.my - 120 && controllers[i].position[0] > mrna.destx+(mrna.playhead * mrna.tlength) && controllers[i].position[0] < mrna.destx+((mrna.playhead + 1) * mrna.tlength)&&
							trnas[controllers[i].targ].cod[0].type == mrna.data[mrna.playhead][0] && trnas[controllers[i].targ].cod[1].type == mrna.data[mrna.playhead][1] && trnas[controllers[i].targ].cod[2].type == mrna.data[mrna.playhead][2]) {
						play = true;
						// Columns 3..5 record the types actually placed; mrna.update() draws
						// heads[i] only for i < playhead, so heads must be filled before
						// playhead++.
						mrna.data[mrna.playhead][3] = trnas[controllers[i].targ].cod[0].type;
						mrna.data[mrna.playhead][4] = trnas[controllers[i].targ].cod[1].type;
						mrna.data[mrna.playhead][5] = trnas[controllers[i].targ].cod[2].type;
						mrna.done[mrna.playhead] = false;
						rm.stat[mrna.playhead] = 1;
						mrna.heads[mrna.playhead] = new thead(trnas[controllers[i].targ].cod[0].type, trnas[controllers[i].targ].cod[1].type, trnas[controllers[i].targ].cod[2].type, trnas[controllers[i].targ].ballsize,trnas[controllers[i].targ].aminoText);
						sfx.setCqs(trnas[controllers[i].targ].cod[0].type, trnas[controllers[i].targ].cod[1].type, trnas[controllers[i].targ].cod[2].type);
						animeSound=true;
						mrna.playhead++;
						println(mrna.playhead);
						// The first placement (playhead becoming 1) needs no crank; from the
						// second onward the crank must be turned, and mrnarun() relies on playhead
						// >= 2 when the crank completes.
						if(mrna.playhead>1&&mrna.playhead<nos)
							ribo.crankon = true;
						controllers[i].picked = false;
						// Stage 3 respawns the used tRNA off-screen on its next update.
						trnas[controllers[i].targ].stage = 3;
					}
					// down is re-armed only when height drops below 0.2, so one press grabs at
					// most once, with a dead band between 0.2 and 0.35.
					if(controllers[i].position[2] > 0.35f && controllers[i].down) {
						controllers[i].down = false;
						for(int j = 0;j < nos;j++) {
							// Only tRNAs drifting freely (stage 0) and on-screen within a 40 px
							// box can be grabbed; the picked test stops a second grab in the same
							// sweep.
							if(controllers[i].picked == false && trnas[j].stage == 0 && trnas[j].pox > 0 && trnas[j].pox < testx && controllers[i].position[0] > trnas[j].pox - 40 && controllers[i].position[0] < trnas[j].pox + 40 && controllers[i].position[1] > trnas[j].poy - 40 && controllers[i].position[1] < trnas[j].poy + 40) {
								trnas[j].stage = 2;
								trnas[j].cid = i;
								controllers[i].targ = j;
								controllers[i].picked = true;
							}
						}
					}
					if(controllers[i].position[2] < 0.2f) {
						// targ 35 marks a crank hold, so lifting does not reset a tRNA; the pickup
						// loop only reaches nos-1, so this marker does not clash with a grabbed
						// tRNA while nos is at most 35.
						if(controllers[i].picked && controllers[i].targ != 35){
							trnas[controllers[i].targ].stage = 0;
						}
						controllers[i].down = true;
						controllers[i].picked = false;
						controllers[i].csize = 30;
					} else {
						controllers[i].csize = 80;
					}
					// The crank is taken with the controller lowered (height under 0.2) within 50
					// px of the handle, and only while no one else follows it.
					if(ribo.crankon == true && controllers[i].position[2] < 0.2f && ribo.follow == false && controllers[i].picked == false && dist(controllers[i].position[0], controllers[i].position[1], ribo.crankx, ribo.cranky) < 50) {
						ribo.follow = true;
						ribo.fid = i;
						controllers[i].picked = true;
						controllers[i].targ = 35;
					}
				}
				if(picked == true && ribo.crankon == false && mouseY > mrna.my - 120 && mouseX > mrna.destx+(mrna.playhead * mrna.tlength) && mouseX < mrna.destx+((mrna.playhead + 1) * mrna.tlength) &&
						trnas[pid].cod[0].type == mrna.data[mrna.playhead][0] && trnas[pid].cod[1].type == mrna.data[mrna.playhead][1] && trnas[pid].cod[2].type == mrna.data[mrna.playhead][2]) {
					play = true;
					trnas[pid].stage = 3;
					mrna.data[mrna.playhead][3] = trnas[pid].cod[0].type;
					mrna.data[mrna.playhead][4] = trnas[pid].cod[1].type;
					mrna.data[mrna.playhead][5] = trnas[pid].cod[2].type;
					mrna.done[mrna.playhead] = false;
					rm.stat[mrna.playhead] = 1;
					mrna.heads[mrna.playhead] = new thead(trnas[pid].cod[0].type, trnas[pid].cod[1].type, trnas[pid].cod[2].type, trnas[pid].ballsize,trnas[pid].aminoText);
					sfx.setCqs(trnas[pid].cod[0].type, trnas[pid].cod[1].type, trnas[pid].cod[2].type);
					animeSound=true;
					mrna.playhead++;
					println(mrna.playhead);
					if(mrna.playhead>1&&mrna.playhead<nos)
						ribo.crankon = true;
				}
				// ribosome.update() treats fid 5 as "follow the mouse", a value outside the
				// controllers index range.
				if(play == true) {
					ribo.update();
					if(mousePressed) {
						if(ribo.crankon == true && ribo.follow == false && picked == false && dist(mouseX, mouseY, ribo.crankx, ribo.cranky) < 50) {
							ribo.follow = true;
							ribo.fid = 5;
							picked = true;
						}
					}
				}
				for(int i = 0;i < nos;i++) {
					if(mousePressed) {
						// Stage 1 makes the tRNA follow the mouse; on release it returns to stage
						// 0 and mouseReleased() clears picked.
						if(picked == false && trnas[i].stage == 0 && trnas[i].pox > 0 && trnas[i].pox < testx && mouseX > trnas[i].pox - 40 && mouseX < trnas[i].pox + 40 && mouseY > trnas[i].poy - 40 && mouseY < trnas[i].poy + 40) {
							trnas[i].stage = 1;
							pid = i;
							picked = true;
						}
					} else {
						if(trnas[i].stage == 1) {
							trnas[i].stage = 0;
						}
					}
					// A tRNA adopts the current mode only once it lies inside the reveal circle,
					// so the switch spreads outward with the ring.
					if(mode != trnas[i].dmode) {
						if(dist(trnas[i].pox, trnas[i].poy, mox + mrna.tlength/2, mrna.my) < redius * 0.48f) {
							trnas[i].dmode = mode;
						}
					}
					trnas[i].update();
				}
				strokeWeight(3);
				for(int i = 0;i < 4;i++) {
					stroke(controllers[i].c);
					noStroke();
				}
				strokeWeight(1);
				// Drawn after the tRNAs so the strand and chain sit on top, with the small
				// ribosome subunit drawn last.
				mrna.update();
				rm.update();
				if(play == true) {
					ribo.drawSub();
				}
				fill(255);
				
				break;
			default:
				break;
			
		}
	}

	/**
	 * Advances the strand after a completed crank turn or a RIGHT key step; callers guarantee
	 * playhead >= 2 so playhead-2 is a valid index.
	 */
	public void mrnarun() {
		mrna.destx -= mrna.tlength;
		// pdata is read as (x, y) pairs at indices 2k and 2k+1; this takes the angle between pairs
		// playhead-1 and playhead.
		mrna.dang = atan2(mrna.pdata[2 * (mrna.playhead - 1) + 1] - mrna.pdata[2 * mrna.playhead + 1], mrna.pdata[2 * (mrna.playhead - 1)] - mrna.pdata[2 * (mrna.playhead)]);
		// Marks codon playhead-2 as finished and replaces the single gunit with a copy of that
		// codon's tRNA; stage 4 makes it drift up and left from above the ribosome.
		mrna.done[mrna.playhead - 2] = true;
		mrna.gunit = new tRNA(mrna.data[mrna.playhead - 2], mrna.tlength, mrna.spacing, mrna.t_w, mrna.aminoName[mrna.data[mrna.playhead - 2][6]]);
		mrna.gunit.stage = 4;
		mrna.gunit.pox = mox + mrna.tlength / 2;
		mrna.gunit.poy = mrna.my - 135;
	}

	public void mouseReleased() {
		picked = false;
	}
	public void keyReleased() {
		if(key==CODED){
			if(keyCode==RIGHT){
				// Shortcut placement: trnas[playhead] matches data[playhead] by construction in
				// setup(); the stop codon slot (nos-1) cannot be filled this way.
				if(mrna.playhead<nos-1){
					play = true;
					mrna.data[mrna.playhead][3] = trnas[mrna.playhead].cod[0].type;
					mrna.data[mrna.playhead][4] = trnas[mrna.playhead].cod[1].type;
					mrna.data[mrna.playhead][5] = trnas[mrna.playhead].cod[2].type;
					mrna.done[mrna.playhead] = false;
					rm.stat[mrna.playhead] = 1;
					mrna.heads[mrna.playhead] = new thead(trnas[mrna.playhead].cod[0].type, trnas[mrna.playhead].cod[1].type, trnas[mrna.playhead].cod[2].type, trnas[mrna.playhead].ballsize,trnas[mrna.playhead].aminoText);
					sfx.setCqs(trnas[mrna.playhead].cod[0].type, trnas[mrna.playhead].cod[1].type, trnas[mrna.playhead].cod[2].type);
					animeSound=true;
					mrna.playhead++;
					// Steps straight through mrnarun() without the crank that the drag path
					// requires.
					if(mrna.playhead > 1)
						mrnarun();
				}
			}
			if(keyCode==UP&&rim==false){
				if(mode == 0) {
					mode = 1;
					redius = 0;
				} else {
					mode = 0;
				}
			}
		}
	}
	
	/**
	 * Flying particle field shown behind the title and intro; update() draws every block relative
	 * to (centerX, centerY), which the intro scroll moves.
	 */
	class starfield {
		int MAX_X;
		int MAX_Y;
		int centerX;
		int centerY;
		float FAR_Z;
		float NEAR_Z;
		
		int BLOCK_NUM;
		Block blocks[];
		
		starfield() {
			MAX_X = testx;
			MAX_Y = testy;
			centerX = testx / 2;
			centerY = testy / 2;
			// 遠端と近端のZ値
			FAR_Z  = -4000;
			// Particles fly from FAR_Z toward the viewer and are reborn once past NEAR_Z.
			NEAR_Z = 1000;
			BLOCK_NUM = 300;
			blocks = new Block[BLOCK_NUM];
			
			noStroke();
			for(int i=0; i<BLOCK_NUM; i++) {
				blocks[i] = new Block(FAR_Z, NEAR_Z);
			}
		}

		public void update() {
			pushMatrix();
			translate(centerX, centerY);
			for(int i = 0; i < BLOCK_NUM; i++) {
				blocks[i].draw();
			}
			popMatrix();
		}
	}

	/**
	 * Plays the three sounds of a placed codon one after another: setCqs() starts the first, and
	 * update() (called each frame while animeSound is true) waits for each snippet to end, pauses
	 * iv frames and starts the next, clearing animeSound after the third.
	 */
	class sfxcontrol {
		AudioSnippet[] sfxs; //Sound Player
		AudioSnippet player; //Real sound player
		AudioPlayer bgwav;
		/**
		 * Only sfxs[0..3] are loaded, matching the four codon types.
		 */
		int []cqs;		//codon list for playing sound queue...
		int cqspointer;		//pointer for the codon queue
		boolean timepause;	//pause or not...
		int iv ;			//time gap between sounds
		int tcounter; 		//a counter for the interval
		sfxcontrol(){
			player=minim.loadSnippet("green.wav"); //the given variables with a starter sound.
			bgwav=minim.loadFile("antelope.mp3");
			sfxs= new AudioSnippet[10]; //sets its memory size
			sfxs[2]=player;
			sfxs[1]=minim.loadSnippet("purple.wav");
			sfxs[0]=minim.loadSnippet("red.wav");
			sfxs[3]=minim.loadSnippet("yellow.wav");
			bgwav.setGain(-10);
			bgwav.loop();
			cqs=new int[3];
			cqspointer=0;
			timepause=false;
			iv=30;
		}
		/**
		 * Swaps the current snippet for the one at index and replays it from the start.
		 */
		public void play(int index){
			if(player!=null){
				player=sfxs[index];
				player.rewind();
				player.play();
			}
		}
		public void setCqs(int i0,int i1,int i2){ //THIS is to play all 3 codon by a call.
			cqs[0]=i0;
			cqs[1]=i1;
			cqs[2]=i2;
			println(cqs);
			cqspointer=0;
			play(cqs[cqspointer]);
		}
		public void update(){ //the usual update
			if(player!=null){ //playing codon sounds
				// One frame sets timepause, then iv (30) frames are counted, so each gap lasts
				// about 31 frames plus the time the snippet takes to finish.
				if(!player.isPlaying()){//if not playing any sound
					if(timepause){ //if paused -> count up and finish when reached
						tcounter++;
						if(tcounter>=iv){ // if reached iv
							tcounter=0;
							timepause=false;
							cqspointer++; //pointer up!
							if(cqspointer<cqs.length)//still not end
								play(cqs[cqspointer]);//it goes another codon.
							else// reached end
								animeSound=false; // codon sound end!
						}
					}else //not paused 
						timepause=true; //Pause it
				}
			}
		}
		/**
		 * Called from the applet's stop() so audio resources are released before Minim stops.
		 */
		public void stopall(){ // every sounds should be cleared before proceeding quit of the program
			sfxs[0].close();
			sfxs[1].close();
			sfxs[2].close();
			sfxs[3].close();
			bgwav.close();
		}
	}

	/**
	 * One particle: a random image drawn at (x, y, z), spinning, and moving toward the viewer by
	 * speed per frame.
	 */
	class Block {
		float x, y, z;
		float rotX, rotY, rotZ;
		float speed;
		float size;
		
		float FAR_Z, NEAR_Z;
		int t;
		
		int SIZE = 100;
		PImage img;
		
		Block(float farz, float nearz) {
			FAR_Z  = farz;
			NEAR_Z = nearz;
			rebirth();
			// rebirth() puts z at the far plane; re-randomizing z here spreads the initial field
			// over the whole depth.
			z = random(FAR_Z, NEAR_Z);
		}
		public void draw() {
			z += speed;
			if(z > NEAR_Z) {
				rebirth();
			} else {
				pushMatrix();
					translate(x, y, z);
					rotateX(t * rotX);
					rotateY(t * rotY);
					rotateZ(t * rotZ);
					
					// Brightness is 0.04 times the distance from the far plane: 0 at z = -4000 and
					// 200 at the near plane (1000), so the constrain never clips.
					tint(constrain(abs(FAR_Z - z) * 0.4f / 10, 0, 255), 255);
					image(img, 0, 0);
				popMatrix();
				t++;
			}
		}

		public void rebirth() {
			// Radius runs from 150 to about 1333 at a random angle, keeping particles out of a
			// central tube.
			float r = random(SIZE + SIZE/2, abs(FAR_Z)/3);
			float phi = random(TWO_PI);
			x = r * sin(phi);
			y = r * cos(phi);
			z = FAR_Z;
			t = 0;
			rotX = random(0.025f);
			rotY = random(0.025f);
			rotZ = random(0.025f);
			speed = random(2, 7);
			size = random(SIZE/4, SIZE);
			// Picks one of six images particles/p_0.png to p_5.png each time a block is reborn.
			img = loadImage("particles/p_" + (int)random(6) + ".png");
		}
	}

	/**
	 * One base of a tRNA: type 0..3 selects its color and the notch on its left edge.
	 */
	class codon {
		int type, c;
		float w,h;

		codon(int type, float h) {
			this.type = type;
			if(type == 0) {
				c = color(239, 80, 112);
			}
			if(type == 1) {
				c = color(153, 102, 153);
			}
			if(type == 2) {
				c = color(17, 196, 141);
			}
			if(type == 3) {
				c = color(246, 236, 112);
			}
			w = 30;
			this.h = h;
		}

		/**
		 * Mode 0 draws a 30-wide tab with a notch per type (point in, point out, two curves); mode
		 * 1 draws the letter rotated a quarter turn.
		 */
		public void update(int mode) {
			if(mode == 0) {
				fill(c);
				beginShape();
				vertex(-w / 2, -h / 2);
				vertex(w / 2, -h / 2);
				vertex(w / 2, h / 2);
				vertex(-w / 2, h / 2);
				switch(type) {
					case 0: vertex(-w / 2 + w / 3, 0); break;
					case 1: vertex(-w / 2 - w / 3, 0); break;
					case 2: bezierVertex(-w / 2 + w / 2 * 0.5f, h / 2, -w / 2 + w / 2 * 0.5f, -h / 2, -w / 2, -h / 2); break;
					case 3: bezierVertex(-w / 2 - w / 2 * 0.5f, h / 2, -w / 2 - w / 2 * 0.5f, -h / 2, -w / 2, -h / 2); break;
				}
				endShape();
			} else {
				rotate(HALF_PI);
				text(letterman(type), 0, 10);
				rotate(-HALF_PI);
			}
			noFill();
		}
		/**
		 * Maps 0..3 to A, U, G, C; any other value gives an empty string.
		 */
		public String letterman(int index) {
			String letter = "";
			if(index == 0) {
				letter="A";
			} else if(index == 1) {
				letter="U";
			} else if(index == 2) {
				letter="G";
			} else if(index == 3) {
				letter="C";
			}
			return letter;
		}
	}

	/**
	 * The amino-acid head of a tRNA, built from its three codon types.
	 */
	class thead {
		int[] trait = new int[3];
		float bsize;
		int headc;
		String aminot = "";
		int[] crf = {
			color(153, 102, 153), color(239, 80, 112), color(246, 236, 112), color(17, 196, 141)
		};
		float px, py;
		Boolean visible = true;

		thead(int t0, int t1, int t2, float bsize,String aminot) {
			trait[0] = t0;
			trait[1] = t1;
			trait[2] = t2;
			this.bsize = bsize;
			// Two 50% blends weight the third type at 1/2 and the first two at 1/4 each.
			headc = lerpColor(crf[trait[0]], crf[trait[1]], 0.5f);
			headc = lerpColor(headc, crf[trait[2]], 0.5f);
			this.aminot=aminot;
		}

		/**
		 * Mode 0 draws a hexagon of radius bsize/2; between vertex v and v+1 a feature chosen by
		 * trait[v % 3] is inserted (point at 0.7 or 1.3 of the radius, or a curve). Mode 1 draws a
		 * ring with the amino name.
		 */
		public void update(int mode) {
			int t;
			if(mode == 0) {
				fill(headc, 130);
				ellipse(0, 0, bsize, bsize);
				beginShape();
				for(int v = 0; v < 6; v++) {
					vertex(bsize * cos((v * PI / 3)) / 2, bsize * sin(v * PI / 3) / 2);
					t = 0;
					if(v == 0 || v == 3) t = 0;
					if(v == 1 || v == 4) t = 1;
					if(v == 2 || v == 5) t = 2;
					switch(trait[t]) {
						case 0: vertex(bsize * 0.7f * cos(v * PI / 3 + PI / 6) / 2, bsize * 0.7f * sin(v * PI / 3 + PI / 6) / 2); break;
						case 1: vertex(bsize * 1.3f * cos(v * PI / 3 + PI / 6) / 2, bsize * 1.3f * sin(v * PI / 3 + PI / 6) / 2); break;
						case 2: bezierVertex(bsize * 0.6f * cos(v * PI / 3 + PI / 6) / 2, bsize * 0.6f * sin(v * PI / 3 + PI / 6) / 2, 
									   bsize * 0.6f * cos(v * PI / 3 + PI / 6) / 2, bsize * 0.6f * sin(v * PI / 3 + PI / 6) / 2, 
									   bsize * cos((v + 1) * PI / 3) / 2, bsize * sin((v + 1) * PI / 3) / 2);
							break;
						case 3: bezierVertex(bsize * 1.3f * cos(v * PI / 3 + PI / 6) / 2, bsize * 1.3f * sin(v * PI / 3 + PI / 6) / 2, 
								bsize * 1.3f * cos(v * PI / 3 + PI / 6) / 2, bsize * 1.3f * sin(v * PI / 3 + PI / 6) / 2, 
								bsize * cos((v + 1) * PI / 3) / 2, bsize * sin((v + 1) * PI / 3) / 2);
							break;
					}
				}
				endShape(CLOSE);
			} else {
				noFill();
				stroke(255, 130);
				strokeWeight(2);
				ellipse(0, 0, 80, 80);
				text(aminot, 0, 10);
			}
			// Only the mode 1 branch sets a stroke, so only it needs the reset.
			if(mode!=0){
				noStroke();
				strokeWeight(1);
			}
		}
	}

	/**
	 * The strand: it owns the template codons (data), the placed heads, the playhead, the
	 * horizontal slide (pox easing toward destx) and the finished chain drawn from pdata.
	 */
	class mRNA {
		/**
		 * Three possible stop triplets; the constructor picks one for the last slot.
		 */
		int[][] stopRNA = {
			{1, 0, 0}, {1, 0, 2}, {1, 2, 0}
		};
		/**
		 * 60 triplets for the middle slots; entry k pairs with aminoName[k+1].
		 */
		int[][] aminoData = {
			{ 1, 1, 1 }, {1, 1, 3}, {1, 1, 0}, {1, 1, 2},
			{ 3, 1, 1 }, {3, 1, 3}, {3, 1, 0}, {3, 1, 2},
			{ 0, 1, 1 }, {0, 1, 3}, {0, 1, 0}, {2, 1, 1},
			{ 2, 1, 3 }, {2, 1, 0}, {2, 1, 2}, {1, 0, 1},
			{ 1, 0, 3 }, {3, 0, 1}, {3, 0, 3}, {3, 0, 0},
			{ 3, 0, 2 }, {0, 0, 1}, {0, 0, 3}, {0, 0, 0},
			{ 0, 0, 2 }, {2, 0, 1}, {2, 0, 3}, {2, 0, 0},
			{ 2, 0, 2 }, {1, 3, 1}, {1, 3, 3}, {1, 3, 0},
			{ 1, 3, 2 }, {3, 3, 1}, {3, 3, 3}, {3, 3, 0},
			{ 3, 3, 2 }, {0, 3, 1}, {0, 3, 3}, {0, 3, 0},
			{ 0, 3, 2 }, {2, 3, 1}, {2, 3, 3}, {2, 3, 0},
			{ 2, 3, 2 }, {1, 2, 1}, {1, 2, 3}, {1, 2, 2},
			{ 3, 2, 1 }, {3, 2, 3}, {3, 2, 0}, {3, 2, 2},
			{ 0, 2, 1 }, {0, 2, 3}, {0, 2, 0}, {0, 2, 2},
			{ 2, 2, 1 }, {2, 2, 3}, {2, 2, 0}, {2, 2, 2}
		};
		/**
		 * 61 names: index 0 is the start codon's and index k+1 names aminoData[k].
		 */
		String[] aminoName = {
			"met", "phe", "phe", "leu", "leu", "leu", "leu", "leu", "leu", "ile", "ile", "ile",
			"val", "val", "val", "val", "tyr", "tyr", "his", "his", "gln", "gln", "asn", "asn", "lys", "lys", "asp", "asp", 
			"glu", "glu", "ser", "ser", "ser", "ser", "pro", "pro", "pro", "pro", "thr", "thr", "thr", "thr", "ala", "ala", 
			"ala", "ala", "cys", "cys", "trp", "arg", "arg", "arg", "arg", "ser", "ser", "arg", "arg", "gly", "gly", "gly", "gly"};
		int[] met = {0, 1, 2};

		float my, myGoal;
		float mw, mh;
		float tlength, spacing;
		float pox, ogx, opx;
		float t_w; //codon width
		int playhead;
		float destx;
		thead[] heads;
		int st;
		float cang;
		float dang;
		float d2x, d2y, p2x, p2y;
		tRNA gunit;
		int num; 
		/**
		 * Per slot: columns 0..2 are template types, 3..5 the placed types, 6 the aminoName index
		 * (90 for the stop codon).
		 */
		int[][] data;
		boolean[] done;
		boolean tdone;
		float ang = 0.0f;
		int[] c = {
			color(153, 102, 153), color(239, 80, 112), color(246, 236, 112), color(17, 196, 141)
		};
		int[] co = {
			color(239, 80, 112), color(153, 102, 153), color(17, 196, 141), color(246, 236, 112)
		};
		/**
		 * Read as 30 (x, y) pairs indexed by playhead; scaled by modifier to lay out the chain of
		 * heads.
		 */
		float[]pdata={
			0.223f, 0.046f, 0.241f, 0.090f, 0.211f, 0.125f, 0.188f, 0.163f, 0.146f, 0.152f, 0.122f, 0.192f, 0.101f, 0.232f, 0.113f, 0.282f, 0.070f, 
			0.268f, 0.081f, 0.312f, 0.093f, 0.350f, 0.127f, 0.381f, 0.125f, 0.426f, 0.166f, 0.423f, 0.209f, 0.432f, 0.241f, 0.460f, 0.286f, 0.474f, 
			0.304f, 0.520f, 0.256f, 0.528f, 0.279f, 0.568f, 0.272f, 0.620f, 0.241f, 0.648f, 0.203f, 0.675f, 0.169f, 0.694f, 0.166f, 0.739f, 0.190f, 
			0.771f, 0.193f, 0.824f, 0.238f, 0.820f, 0.259f, 0.845f, 0.273f, 0.885f
		};
		float modifier=850f;
		float hx,hy;

		
		/**
		 * Starts 100 px below the screen (my) and rises to 100 px above the bottom (myGoal) during
		 * stage 2.
		 */
		mRNA(int num, float opx) {
			my = testy + 100;
			myGoal = testy - 100;
			mw = testx;
			mh = 30;
			tlength = 100;
			spacing = 6;
			st = color(252, 84, 71);
			cang = HALF_PI * 3;dang = HALF_PI * 3;
			ang = 0.0f;
			this.opx = opx;
			pox = opx;
			ogx = pox + tlength / 2;
			destx = pox;
			this.num = num;
			hy=myGoal;
			playhead = 0;
			// Each of the three codons in a 100-wide slot is 100/3 - 12 ≈ 21.3 px wide, leaving
			// spacing on each side.
			t_w = tlength / 3 - spacing * 2;
			println(pdata.length);
			data = new int[this.num][7];
			done = new boolean[this.num]; 
			heads = new thead[this.num]; 
			//START CODON!!
			data[0][0] = met[0];
			data[0][1] = met[1];
			data[0][2] = met[2];
			data[0][3] = met[0];
			data[0][4] = met[1];
			data[0][5] = met[2];
			data[0][6] = 0;
			done[0] = false;
			// Slot 0 is always the start triplet {0,1,2} and the last slot a random stop triplet;
			// slots in between are random aminoData entries.
			int stopIndex = (int)random(3);
			data[this.num - 1][0] = stopRNA[stopIndex][0];
			data[this.num - 1][1] = stopRNA[stopIndex][1];
			data[this.num - 1][2] = stopRNA[stopIndex][2];
			data[this.num - 1][3] = stopRNA[stopIndex][0];
			data[this.num - 1][4] = stopRNA[stopIndex][1];
			data[this.num - 1][5] = stopRNA[stopIndex][2];
			data[this.num - 1][6] = 90;
			done[this.num - 1] = false;
			for(int pos = 1;pos < this.num - 1;pos++) {
				int aminoIndex = (int) random(aminoData.length);
				data[pos][0] = aminoData[aminoIndex][0];
				data[pos][1] = aminoData[aminoIndex][1];
				data[pos][2] = aminoData[aminoIndex][2];
				data[pos][3] = aminoData[aminoIndex][0];
				data[pos][4] = aminoData[aminoIndex][1];
				data[pos][5] = aminoData[aminoIndex][2];
				data[pos][6] = aminoIndex + 1;
				println(aminoIndex+"::"+aminoData[aminoIndex][0]+","+aminoData[aminoIndex][1]+","+aminoData[aminoIndex][2]+"::"+aminoName[data[pos][6]]  );
				done[pos] = false;
			}
			tdone = false;
		}
		/**
		 * Each frame: eases the slide, detects the finish, draws placed tRNA tabs and template
		 * codons, the backbone with slot lines, then the chain of heads.
		 */
		public void update() {
			pox+=(destx-pox)*0.02f;
			// Finished when no crank is pending, the slide has settled, and every slot but the
			// stop codon is filled (playhead == nos-1); tdone makes this run once, sending the
			// ribosome away and stopping the timer.
			if(ribo.crankon == false && abs(destx - pox) < 0.1f && playhead == nos - 1 && tdone == false) {
				tdone = true;
				ribo.ribstat = 3;
				pox = destx;
				done[playhead - 1] = true;
				gunit = new tRNA(data[playhead - 1], tlength, spacing, t_w,aminoName[data[playhead - 1][6]]);
				gunit.stage = 4;
				gunit.pox = mox + tlength / 2;
				gunit.poy = myGoal - 120;
				sw.stop();
			}
			for(int i = 0;i < num;i++) {
				// Placed but unfinished slots draw their tRNA tab above the codon; finished slots
				// instead drive gunit, which is only set together with a done flag, so it is
				// non-null there.
				if(done[i] == false) {
					if(i < playhead) {
						if(heads[i].visible){
							if(mode == 0) {
								fill(co[heads[i].trait[0]]);
								rect(pox + (tlength * i) + spacing, my - 45, t_w, 50);
								fill(co[heads[i].trait[1]]);
								rect(pox + (tlength * i) + spacing + tlength / 3, my - 45, t_w, 50);
								fill(co[heads[i].trait[2]]);
								rect(pox + (tlength * i) + spacing + 2 * (tlength / 3), my - 45, t_w, 50);
								fill(st, 200);
								rect(pox + (tlength * i), my - 59, tlength, tlength * 0.06f);
							} else {
								fill(255);
								textFont(font, 30);
								text(letterpos(heads[i].trait[0]), pox+(tlength * i)+spacing + 10, my - 28);
								text(letterpos(heads[i].trait[1]), pox+(tlength * i)+spacing + tlength / 3 + 10, my - 28);
								text(letterpos(heads[i].trait[2]), pox+(tlength * i)+spacing + 2 * (tlength / 3) + 10, my - 28);
								noFill();
							}
						}
					}
				} else {
					if(gunit.dmode != mode) {
						gunit.dmode = mode;
					}
					if(i == playhead - 2 && tdone == false) {
						gunit.update();
					}
					if(i == playhead - 1 && tdone == true) {
						gunit.update();
						// After the finish the strand sinks toward testy+80 and the roadmap
						// scrolls up until half a box remains visible.
						my+=(testy+80-my)*0.03f;
						rm.sy-=1.6f;
						if(rm.sy <= - rm.box_w / 2){
							rm.sy = - rm.box_w / 2;
						}
					}
				}
				// Template codons are always drawn; e.g. slot 2, codon 1 at pox=200 sits at 200 +
				// 200 + 6 + 33.3 ≈ 439.3.
				fill(c[data[i][0]]);
				drawCodon(data[i][0], pox+( tlength * i)+spacing, my - 23, t_w, 30);
				fill(c[data[i][1]]);
				drawCodon(data[i][1], pox+(tlength * i)+spacing + tlength/3, my - 23, t_w, 30);
				fill(c[data[i][2]]);
				drawCodon(data[i][2], pox+(tlength * i)+spacing + 2 * (tlength/3), my - 23, t_w, 30);
			}
			fill(255);
			rect(0, my, mw, mh);
			noFill();
			for(int i = 0;i < num;i++) {
				stroke(128);
				line(pox+( tlength * i), my, pox+( tlength * i), my + mh);
				noStroke();
			}
			// hx, hy anchor the newest head: above the ribosome during play, then easing to screen
			// centre after the finish, where getting within 2 px starts the closing ring.
			if(playhead > 0) {
				if(tdone ==false){
					hx=ogx;
				}else{
					hx+=((testx/2)+30 - hx)*0.03f;
					hy+=((testy/2)+200 - hy)*0.02f;
					if((testx/2)+30-hx<2 && rim==false){
						rim=true;
						redius=0;
					}
				}
				// Head i is offset from the anchor by (pdata pair i - base pair) * 850, so the
				// chain keeps the pdata shape.
				float baseX=pdata[2*(playhead-1)];
				float baseY=pdata[2*(playhead-1)+1];
				for(int i=0;i<playhead;i++){
					pushMatrix();
					// With the crank pending the two newest heads sit side by side (hx and
					// hx+tlength) and older ones hang off pair playhead-2; crankon implies
					// playhead >= 2.
					if(ribo.crankon){
						baseX=pdata[2*(playhead-2)];
						baseY=pdata[2*(playhead-2)+1];
						if(i==playhead-1){
							translate(hx+tlength,hy-120);
						}else if(i==playhead-2){
							translate(hx,hy-120);
						}else{
							translate(hx+(pdata[2*i]-baseX)*modifier,hy-120+(pdata[2*i+1]-baseY)*modifier);
							println("arrive");
						}
					}else{
						// While the strand slides, the newest head rides its slot and the others
						// blend between anchoring on pair playhead-2 and playhead-1.
						if(i==playhead-1){
							if(destx!=pox)
								translate(pox+tlength*i+(tlength/2),my-120);
							else 
								translate(hx,hy-120);
						}
						else{
							// The factor 1 + (destx-pox)/tlength is 0 just after mrnarun()
							// (destx-pox = -100) and approaches 1 as the slide settles; this
							// branch only runs for i < playhead-1, so playhead >= 2 here.
							if(destx!=pox)
								translate(hx+(pdata[2*i]-pdata[2*(playhead-2)])*modifier+
									(pdata[2*(playhead-2)]-baseX)*modifier*(1+(destx-pox)/tlength),
									hy-120+(pdata[2*i+1]-pdata[2*(playhead-2)+1])*modifier+
									(pdata[2*(playhead-2)+1]-baseY)*modifier*(1+(destx-pox)/tlength));
							else
								translate(hx+(pdata[2*i]-baseX)*modifier,hy-120+(pdata[2*i+1]-baseY)*modifier);
						}
					}
					// Heads are turned a quarter turn and drawn at 88% size.
					pushMatrix();
					rotate(HALF_PI);
					scale(0.88f,0.88f);
					heads[i].update(mode);
					popMatrix();
					popMatrix();
				}
			}
		}

		/**
		 * Draws a template codon at (tx, ty) with a notch on its top edge chosen by type; in mode
		 * 1 it shows the complementary letter only inside the reveal circle.
		 */
		public void drawCodon(int type, float tx, float ty, float tw, float th) {
			if(mode == 0) {
				beginShape();
				vertex(tx, ty);
				vertex(tx, ty + th);
				vertex(tx + tw, ty + th);
				vertex(tx + tw, ty);
				switch(type) {
					case 0: vertex(tx + tw / 2, ty - th / 3); break;
					case 1: vertex(tx + tw / 2, ty + th / 3); break;
					case 2: bezierVertex(tx + tw, ty - th / 4, tx, ty - th / 4, tx, ty); break;
					case 3: bezierVertex(tx + tw, ty + th / 4, tx, ty + th / 4, tx, ty); break;
				}
				endShape();
			} else {
				if(dist(tx, ty, mox + mrna.tlength / 2, mrna.my) < redius * 0.48f) {
					fill(255);
					textFont(font, 30);
					text(letterneg(type), tx+10, ty+22);
					noFill();
				} else {
					beginShape();
					vertex(tx, ty);
					vertex(tx, ty + th);
					vertex(tx + tw, ty + th);
					vertex(tx + tw, ty);
					switch(type) {
						case 0: vertex(tx + tw / 2, ty - th / 3); break;
						case 1: vertex(tx + tw / 2, ty + th / 3); break;
						case 2: bezierVertex(tx + tw, ty - th / 4, tx, ty - th / 4, tx, ty); break;
						case 3: bezierVertex(tx + tw, ty + th / 4, tx, ty + th / 4, tx, ty); break;
					}
					endShape();
				}
			}
		}
		/**
		 * Complement mapping of letterman/letterpos: 0→U, 1→A, 2→C, 3→G.
		 */
		public String letterneg(int index) {
			String letter = "";
			if(index == 0) {
				letter="U";
			} else if(index == 1) {
				letter="A";
			} else if(index == 2) {
				letter="C";
			} else if(index == 3) {
				letter="G";
			}
			return letter;
		}
		/**
		 * Same mapping as codon.letterman: 0→A, 1→U, 2→G, 3→C.
		 */
		public String letterpos(int index) {
			String letter = "";
			if(index == 2) {
				letter="G";
			} else if(index == 3) {
				letter="C";
			} else if(index == 0) {
				letter="A";
			} else if(index == 1) {
				letter="U";
			}
			return letter;
		}
	}

	/**
	 * Large ribosome body with three slot outlines, a crank handle at distance clever on angle
	 * cang, and a small subunit drawn by drawSub(); ribstat 0 arrives, 1 rests, 3 leaves.
	 */
	class ribosome {
		float pox, poy;
		float ivo, cmax, cmin, clever, cang;
		float destl, dpx, dpy, crankx, cranky, ox, oy, suby;
		float satio = 0.95f;
		boolean crankon = false;
		boolean follow = false;
		int ribstat = 0;
		int fid = 0;
		float fade = 200;

		/**
		 * Starts 500 px above its target dpy; the small subunit starts 500 px below.
		 */
		ribosome(float ox, float dpy, float ivo) {
			this.ox = ox;
			pox = ox;
			poy = oy = dpy-500;
			dpx = ox;
			this.dpy = dpy;
			this.ivo = ivo;
			// The crank rests at -π/4 (upper right in screen coordinates, y down).
			cmin = -(QUARTER_PI);
			cmax = QUARTER_PI;
			cang = cmin;
			clever = 210;
			destl = 200;
			crankx = pox + clever * cos(cang);
			cranky = poy + clever * sin(cang);
			suby = dpy + 500;
		}
		public void update() {
			noFill();
			stroke(255, 200);
			strokeWeight(8.0f);
			if(crankon) {
				// The handle follows the mouse when fid is 5, otherwise controller fid.
				if(follow){
					if(fid==5){
						cang = atan2(mouseY - poy, mouseX - pox);
					}else{
						cang = atan2(controllers[fid].position[1] - poy, controllers[fid].position[0] - pox);
					}
				}
				// Past -3π/4 (upper left) the turn is complete; e.g. a follower 100 px left and 90
				// px above gives atan2(-90,-100) ≈ -2.41, which triggers mrnarun(). Going round
				// below gives positive angles, which do not trigger.
				if(cang < -2.3561945f) {
					crankon=false;
					follow=false;
					mrnarun();
				} else {
					crankx = pox+clever * cos(cang);
					cranky = poy+clever * sin(cang);
					ellipse(crankx, cranky, 80, 80);
				}
			} else {
				cang=cmin;
			}
			switch(ribstat) {
				case 0:
					pox += (dpx - pox)*0.05f;
					poy+=(dpy-poy)*0.03f;
					// Settles once within 0.1 px horizontally and 1 px vertically, then snaps to
					// the target.
					if(abs(dpx - pox) < 0.1f && abs(dpy - poy) < 1){
						ribstat = 1;
						pox = dpx;
						poy=dpy;
					}
					beginShape();
					vertex(pox-190, poy);
					bezierVertex(pox-190, poy-200, pox+190, poy-200, pox+190, poy);
					vertex(pox+190, poy);
					bezierVertex(pox+190, poy+100, pox-190, poy+100, pox-190, poy);
					endShape(CLOSE);
					stroke(255, 168);
					strokeWeight(3.0f);
					rect(pox - ivo - (ivo * satio / 2), poy - 62, ivo * satio, 80);
					rect(pox - (ivo * satio / 2), poy - 62, ivo * satio, 80);
					rect(pox + ivo - (ivo * satio / 2), poy - 62, ivo * satio, 80);
					noStroke();
					break;
				case 1:
					beginShape();
					vertex(pox-190, poy);
					bezierVertex(pox-190, poy-200, pox+190, poy-200, pox+190, poy);
					vertex(pox+190, poy);
					bezierVertex(pox+190, poy+100, pox-190, poy+100, pox-190, poy);
					endShape();
					strokeWeight(3.0f);
					rect(pox - ivo - (ivo * satio / 2), poy - 62, ivo * satio, 80);
					rect(pox - (ivo * satio / 2), poy - 62, ivo * satio, 80);
					rect(pox + ivo - (ivo * satio / 2), poy - 62, ivo * satio, 80);
					break;
				case 2:
					pushMatrix();
					translate(dpx + clever * cos(cang), dpy + clever * sin(cang));
					beginShape();
					vertex(0, -100);
					bezierVertex(-50, -100, -20, 0, -100, 0);
					vertex(-100, 0);
					vertex(100, 0);
					bezierVertex(20, 0, 50, -100, 0, -100);
					endShape();
					popMatrix();
					stroke(83, 147, 98);
					beginShape();
					vertex(dpx-190, dpy);
					bezierVertex(dpx-190, dpy-200, dpx+190, dpy-200, dpx+190, dpy);
					vertex(dpx+190, dpy);
					endShape();
					noStroke();
					break;
				// Rises back toward its start height while the outline alpha falls by 10% per
				// frame.
				case 3:
					poy+=(oy-poy)*0.01f;
					fade*=0.9f;
					stroke(255, fade);
					beginShape();
					vertex(pox-190, poy);
					bezierVertex(pox-190, poy-200, pox+190, poy-200, pox+190, poy);
					vertex(pox+190, poy);
					bezierVertex(pox+190, poy+100, pox-190, poy+100, pox-190, poy);
					endShape();
					strokeWeight(3.0f);
					rect(pox - ivo - (ivo * satio / 2), poy - 62, ivo * satio, 80);
					rect(pox - (ivo * satio / 2), poy - 62, ivo * satio, 80);
					rect(pox + ivo - (ivo * satio / 2), poy - 62, ivo * satio, 80);
					noStroke();
					break;
			}
			noStroke();
			strokeWeight(1.0f);
		}
		/**
		 * The small subunit eases up to dpy in states 0 and 1 and sinks toward oy+1000 in state 3.
		 */
		public void drawSub() {
			switch(ribstat) {
				case 0:
					stroke(255, 200);
					strokeWeight(8.0f);
					suby+=(dpy-suby)*0.03f;
					fill(0);
					beginShape();
					vertex(pox-100, suby+60);
					bezierVertex(pox-100, suby,pox+100, suby,pox+100, suby+60);
					vertex(pox+100, suby+60);
					bezierVertex(pox+100, suby+200, pox-100, suby+200, pox-100, suby+60);
					endShape(CLOSE);
					noFill();
					break;
				case 1:
					stroke(255, 200);
					strokeWeight(8.0f);
					suby+=(dpy-suby)*0.03f;
					fill(0);
					beginShape();
					vertex(pox-100, suby+60);
					bezierVertex(pox-100, suby,pox+100, suby,pox+100, suby+60);
					vertex(pox+100, suby+60);
					bezierVertex(pox+100, suby+200, pox-100, suby+200, pox-100, suby+60);
					endShape(CLOSE);
					noFill();
					break;
				case 3:
					stroke(255, 200);
					strokeWeight(8.0f);
					suby+=(oy+1000-suby)*0.03f;
					fill(0);
					beginShape();
					vertex(pox-100, suby+60);
					bezierVertex(pox-100, suby,pox+100, suby,pox+100, suby+60);
					vertex(pox+100, suby+60);
					bezierVertex(pox+100, suby+200, pox-100, suby+200, pox-100, suby+60);
					endShape(CLOSE);
					noFill();
					break;
			}
			noStroke();
			strokeWeight(1.0f);
		}
	}
	/**
	 * One tracked controller: position[0..1] in screen pixels, position[2] a height clamped to at
	 * least 0; targ 35 means no tRNA.
	 */
	class rigidController{
		float[] position = new float[3];
		float[] quaternion = new float[4];
		boolean down = false;
		boolean picked = false;
		float csize = 30;
		int targ = 35;
		int c;
		rigidController(int c){
			this.c = c;
		}
	}

	class titlescreen {
		float step = 0.2f, speed = 0.2f, basex = 0.0f, basey, len;
		titlescreen(){
			basey = testy/2;
			len = testx;  
		}
		public void update() {
			for(int i = 0;i < 100;i ++) {}
		}
	}
	/**
	 * A free tRNA: drifts in a sine wave (stage 0), follows the mouse (1) or a controller (2),
	 * respawns (3), or drifts away as the released unit (4).
	 */
	class tRNA {
		float pox,oy,poy,poz,opx,opy,psize, ballsize, rot,stagey;
		int pc, st;
		float mrlength,mspacing,speedx,wave_h,ycount;
		int stage;
		float sc;
		codon[] cod;
		thead amino;
		int cid = 0;
		Boolean headoff = false;
		String aminoText="";
		int dmode = 0;
		/**
		 * codonH is used as each codon tab's height; the head is built from the same three types.
		 */
		tRNA(int[] codons, float mrlength, float mspacing, float codonH,String aminoText) {
			pc = color(252, 157, 154);
			st = color(252, 84, 71);
			// x starts in [-1280, 2*testx - 1310), so many tRNAs begin off-screen and drift in.
			pox = -1280+random((testx*2)-30);
			oy=poy=30+random(testy-280);
			opx=pox;
			opy=poy;
			// Starts 600 px above its path and eases down, so tRNAs drop in as play begins.
			stagey=-600f;
			poz = 85+random(150);
			psize = 80;
			ballsize = 60+random(20);
			rot = 0.0f;
			cod = new codon[3];
			this.aminoText=aminoText;
			amino = new thead(codons[0], codons[1], codons[2], ballsize,this.aminoText);
			cod[0] = new codon(codons[0], codonH);
			cod[1] = new codon(codons[1], codonH);
			cod[2] = new codon(codons[2], codonH);
			this.mrlength = mrlength;
			this.mspacing = mspacing;
			wave_h = 30+random(40);
			speedx = 0.8f+random(1.5f);
			ycount = random(PI);
			stage = 0;
			sc = 0.6f;
		}
		public void update() {
			switch(stage) {
				case 0: 
					// After the finish the whole swarm rises 1.8 px per frame.
					if(mrna.tdone==true){
						stagey -= 1.8f;
					}else{
						stagey+=(0-stagey)*0.01f;
					}
					pox += speedx;
					ycount += 0.01f;
					poy = oy + sin(ycount) * wave_h;
					// Past testx+300 it wraps to x = -100 with a new base height.
					if(pox > testx + 300) {
						opx = -100;
						pox = -100;
						opy = poy = oy = 30 + random(testy - 350);
					}
					// Heading follows the last movement; opx/opy hold last frame's position, set
					// at the end of update().
					if(opx != pox){
						rot = atan2(poy - opy, pox - opx);
					}
					sc = 0.6f;
					break;
				case 1:
					pox = mouseX;
					poy = mouseY;
					rot = -HALF_PI;
					sc=1.0f;
					break;
				case 2:
					pox = controllers[cid].position[0];
					poy = controllers[cid].position[1];
					rot = -HALF_PI;
					sc=1.0f;
					break;
				// Respawn lasts one frame, then drifting resumes from left of the screen.
				case 3:
					pox = -testx + random(testx - 30);
					oy=poy = 30 + random(testy - 280);
					opx = pox;
					opy = poy;
					poz = 85 + random(150);
					psize = 80;
					ballsize = 60+random(20);
					stage=0;
					break;
				case 4:
					pox += -2.3f;
					poy += -1.2f;
					ycount+=0.01f;
					sc=1.0f;
					rot=-HALF_PI+QUARTER_PI*sin(ycount);
					break;
			}
			// Stage 4 ignores stagey and hides the head, since the chain shows it.
			pushMatrix();
				if(stage==4)
					translate(pox,poy);
				else
					translate(pox,stagey+poy);
				rotate(rot);
				scale(sc,sc);
				if(dmode == 0) {
					fill(st, (int) poz);
				} else {
					fill(255, (int) poz);
				}
				rect(-psize / 2 - 10 - 5, 0 - (psize / 2), 10, psize);
				if(dmode == 0) {
					fill(amino.headc, (int) poz);
				} else {
					fill(255, (int) poz);
				}
				if(stage!=4)
					amino.update(dmode);
				// Moves to the first codon's centre left of the body; each later translate steps
				// one third of mrlength along the rotated axis.
				translate(-psize / 2 - 30 - cod[0].w / 2, (-mrlength / 2) + mspacing + cod[0].h / 2);
				cod[0].update(dmode);
				translate(0, mrlength / 3);
				cod[1].update(dmode);
				translate(0, mrlength / 3);
				cod[2].update(dmode);
			popMatrix();
			opx = pox;
			opy = poy;
		}
	}
	/**
	 * Row of progress dots centred at the top; stat[i] == 1 shows slot i as filled.
	 */
	class roadmap{
		float sx, sy;
		float box_w = 30.0f;
		float dot_w = 20.0f;
		int num;
		int[] stat;
		roadmap(int num){
			this.num = num;
			stat = new int[this.num];
			for(int i = 0;i < this.num;i++){
				stat[i] = 0;
			}
			// Centres num boxes: with 17 boxes of 30 on a 1920-wide screen, sx = 960 - 255 = 705.
			sx = (testx / 2) - ((this.num * box_w) / 2);
			sy = 15.0f;
		}
		public void update(){
			for(int i = 0;i < num;i++){
				noStroke();
				fill(155);
				rect(sx + (i * box_w) - box_w / 2, sy - box_w / 2, box_w, box_w);
				if(stat[i]==1){
					fill(255);
				}else{
					fill(0);
				}
				ellipse(sx + (i * box_w), sy, dot_w, dot_w);
				noFill();
			}
		}
	}
	/**
	 * Stopwatch on millis(); after stop() the elapsed time is frozen at stopTime - startTime.
	 */
	class timer {
		int startTime = 0;
		int stopTime = 0;
		boolean running = false;  


		public void start() {
			startTime = millis();
			running = true;
		}
		public void stop() {
			stopTime = millis();
			running = false;
		}
		public int getElapsedTime() {
			int elapsed;
			if(running) {
				elapsed = (millis() - startTime);
			} else {
				elapsed = (stopTime - startTime);
			}
			return elapsed;
		}
		public int seconds() {
			return (getElapsedTime() / 1000) % 60;
		}
		public int minutes() {
			return (getElapsedTime() / (1000*60)) % 60;
		}
		public int hours() {
			return (getElapsedTime() / (1000*60*60)) % 24;
		}
		/**
		 * Formats as mm:ss; e.g. 75000 ms gives "01:15", and minutes wrap at 60.
		 */
		public String gettime() {
			String text = "";
			if(minutes() < 10) {
				text += "0" + minutes();
			} else {
				text += minutes();
			}
			if(seconds() < 10) {
				text += ":0" + seconds();
			} else {
				text += ":" + seconds();
			}
			return (text);
		}
	}
	/**
	 * Called on the UDP library's thread for each datagram; packets whose first space-separated
	 * word is "JavaREM" are ignored.
	 */
	public synchronized void receive(byte[] data, String ip, int port) {
		if(on == false) {
			on = true;
			println("It is ON!!");
		}
		String message = new String(data);
		String[] pieces = message.split(" ");
		if(pieces[0].equals("JavaREM") == false) {
			if(!hasBytes(data, 12, 4)) {
				return;
			}
			// this is at the 12th byte of the datagram + 4 for the size
			// + 12 for every marker
			long bodiesPos = 12L + (4L + (12L * get4Bytes(data, 12)));
			if(!hasBytes(data, bodiesPos, 4)) {
				return;
			}
			int currentPos = (int) bodiesPos;
			numRigidBodies = get4Bytes(data, currentPos);
			currentPos += 4;
			rigidController currentController;
			for(int b = 0;b < numRigidBodies;b++) {
				// Each body needs 36 bytes: 4 for the id, 28 for seven floats, 4 for its marker
				// count.
				if(!hasBytes(data, currentPos, 36)) {
					break;
				}
				int bodyId = get4Bytes(data, currentPos);
				currentPos += 4;
				// Ids 1..4 map to controllers[0..3]; other bodies are skipped by jumping past
				// their floats and 4 + 20*markers bytes.
				if(bodyId < 1 || bodyId > controllers.length) {
					currentPos += 28;
					int skippedMarkers = get4Bytes(data, currentPos);
					currentPos += 4;
					long skipped = currentPos + (4L + (20L * skippedMarkers));
					if(skippedMarkers < 0 || !hasBytes(data, skipped, 0)) {
						break;
					}
					currentPos = (int) skipped;
					continue;
				}
				currentController = controllers[bodyId-1];
				if(currentController != null) {
					// Axis order: the first float is screen x, the second becomes the height, the
					// third screen y.
					currentController.position[0] = testx*( get4ByteFloat(data, currentPos) / upperx);
					currentPos += 4;
					currentController.position[2] = get4ByteFloat(data, currentPos) / upperz;
					if(currentController.position[2] < 0.0f ){
						currentController.position[2] = 0.0f;
					}
					currentPos += 4;
					// Equals testy + testy*raw/2.56, so raw 0 is the bottom edge and raw -2.56 the
					// top.
					currentController.position[1] = testy-testy*(-1*get4ByteFloat(data, currentPos) / uppery);
					currentPos += 4;
					currentController.quaternion[0] = get4ByteFloat(data, currentPos);
					currentPos += 4;
					currentController.quaternion[1] = get4ByteFloat(data, currentPos);
					currentPos += 4;
					// The third quaternion component is negated to match the flipped axis.
					currentController.quaternion[2] = -1*get4ByteFloat(data, currentPos);
					currentPos += 4;
					currentController.quaternion[3] = get4ByteFloat(data, currentPos);
					currentPos += 4;
					int numMarkers = get4Bytes(data, currentPos);
					currentPos += 4;
					long next = currentPos + (4L + (20L * numMarkers));	
					if(numMarkers < 0 || !hasBytes(data, next, 0)) {
						break;
					}
					currentPos = (int) next;
				}
			}
		}
	}
	/**
	 * A count of 0 accepts an offset equal to data.length, marking a packet that ends exactly
	 * there.
	 */
	private boolean hasBytes(byte[] data, long offset, int count) {
		return offset >= 0 && offset + count <= data.length;
	}
	// takes the data from the datagram packet given a certain position
	// and gets two bytes and combines them together as an int result
  	public int get2Bytes(byte[] data, int offset) {
		// Little-endian: bytes {0x34, 0x12} give 0x1234 = 4660.
		return ((data[offset + 1] & 0xff) << 8 | (data[offset] & 0xff));
	}
	// takes the data from the datagram packet given a certain position
	// and gets four bytes and combines them together as an int result
  	public int get4Bytes(byte[] data, int offset) {
		// No bounds check here; receive() checks hasBytes before each read.
		return (data[offset + 3] & 0xff) << 24 |
				(data[offset + 2] & 0xff) << 16 |
				(data[offset + 1] & 0xff) << 8 |
				(data[offset] & 0xff);
	}
	
  	/**
  	 * Reads a little-endian IEEE 754 float: bytes 00 00 80 3F become the hex string "3F800000" and
  	 * then 1.0f.
  	 */
  	public float get4ByteFloat(byte[] data, int offset) {
		String hexc = hex(data[offset+3]) + hex(data[offset+2]) + hex(data[offset+1]) + hex(data[offset]);
  		return Float.intBitsToFloat(unhex(hexc));
	}
	
	/**
	 * Releases all sounds and Minim before Processing shuts the sketch down.
	 */
	public void stop(){
		sfx.stopall();
		minim.stop();
		super.stop();
	}
	
	static public void main(String args[]) {
		// User arguments are appended after the sketch name, so Processing hands them to the
		// sketch.
		String[] defaults = {"--full-screen", "--bgcolor=#666666", "--stop-color=#cccccc", "proteincraft" };
		if (args != null) {
		  PApplet.main(concat(defaults, args));
		} else {
		  PApplet.main(defaults);
		}
	}
}
