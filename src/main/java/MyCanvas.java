/*
 * Runs a grid-placement puzzle on a full-screen canvas. A separate thread runs run(): it builds
 * the board, then loops, ticking a move timer about every 100 ms and ending or shutting the game
 * down. Meanwhile keyPressed moves a cursor and places the next piece, or a stored piece, on a
 * cell. A placed piece must touch an occupied cell and share a color or number with each numbered
 * neighbour. Game logic and paint share the must_paint_* flags: logic sets a flag for each changed
 * region, paint() draws only flagged regions and clears them, and the loop calls repaint() when
 * must_paint is set.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MyCanvas extends FullCanvas implements Runnable
{
    /**
     * Color code of locked cells: the random seed cell and every cell of a completed line. A cell
     * byte holds its color in value%8 and its number in value/8, and 0 means empty.
     */
    private final byte BASEBLOCK = 7;
    /**
     * Pixel origin of the grid on screen. Cells are drawn 17 px apart.
     */
    private int GRID_X = 20;
    private int GRID_Y = 51;
    /**
     * Cells per side, kept within 4..9 by set_gridsize. init_all sizes the grid from it, so it
     * must be set before run starts.
     */
    private int GRID_SIZE = 9;
    /**
     * Number of usable stack slots, 0..6. The stack area always draws six places and crosses out
     * the unused ones.
     */
    private int STACK_SIZE = 6;
    /**
     * Milliseconds allowed per move. 0 turns off the timer bar, the timeout push and the time
     * bonus.
     */
    private int TIMEOUT = 5000;

    private boolean err_flag = false;
    private Display display = null;
    private Inkastro parent = null;
    /**
     * Read once at construction, and used to reset the clip after the timer bar is drawn.
     */
    private int width = getWidth();
    private int height = getHeight();
    private boolean paused = false;

    /**
     * Cursor cell, using the same [x][y] order as grid.
     */
    private int c_x;
    private int c_y;
    private Image intro;
    private Image backimg;
    private Image cursimg;
    private Image crossimg;
    private Image timebar;
    private Image stackimg;
    private Image colimg[];
    private Image numimg[];
    private Image numwimg[];

    private byte grid[][];

    private byte nextpiece;
    /**
     * Stored pieces. A slot holding 0 is free.
     */
    private byte piecestack[];

    private Random rand;

    private int keyup = 0;
    private int keydown = 0;
    private int keyleft = 0;
    private int keyright = 0;
    private int keyfire = 0;
    private int keydrop = 0;

    /**
     * Millisecond clock values: now is refreshed at the top of each loop pass; last marks the
     * previous timer tick; lastmove is the start of the current move's time; endstart is 0 until
     * the end panel is first shown; pause_elapsed is -1 unless a pause has saved the time used.
     */
    private long now, last, lastmove, endstart, pause_elapsed;

    /**
     * Each flag asks paint() to redraw one region and is cleared there. must_paint tells the run
     * loop to call repaint().
     */
    private boolean must_paint_intro = true;
    private boolean must_paint_end = false;
    private boolean must_paint_bg = false;
    private boolean must_paint_grid = false;
    private boolean must_paint_next = false;
    private boolean must_paint_stack = false;
    private boolean must_paint_score = false;
    private boolean must_paint_time = false;
    private boolean must_paint_grp = false;
    private boolean must_paint = false;

    private int POINT_INSERT_FROM_STACK = 5;
    private int POINT_INSERT = 20;
    private int POINT_INKASTRO_MULT = 30;
    private int POINT_WIN = 100;
    private int POINT_TIME_MULT = 1;

    private void add_win_points()
    {
        punteggio += POINT_WIN;
        must_paint = true;
        must_paint_score = true;
    }

    /**
     * Score for one placement: a base of 20, or 5 for a stack piece, plus 30 per numbered
     * neighbour, plus 1 per whole second left. Example: with TIMEOUT 5000, a move 1800 ms after
     * lastmove with two numbered neighbours gives sec=(5000-1800)/1000=3 and 20+60+3=83.
     */
    private void add_points(int x, int y, boolean from_stack)
    {
        int points;
        int i = 0;
        long sec = 0;

        // With the timer off, sec stays 0, so no time bonus is given.
        if(TIMEOUT>0)
            sec = (TIMEOUT-(now-lastmove))/1000;
        
        // Contiamo quanti inkastrati ci sono
        if(x-1>=0 && grid[x-1][y]%8!=BASEBLOCK && grid[x-1][y]%8!=0)
            i++;
        if(x+1<GRID_SIZE && grid[x+1][y]%8!=BASEBLOCK && grid[x+1][y]%8!=0)
            i++;
        if(y-1>=0 && grid[x][y-1]%8!=BASEBLOCK && grid[x][y-1]%8!=0)
            i++;
        if(y+1<GRID_SIZE && grid[x][y+1]%8!=BASEBLOCK && grid[x][y+1]%8!=0)
            i++;

        if(from_stack)
            points = POINT_INSERT_FROM_STACK;
        else
            points = POINT_INSERT;
        points += POINT_INKASTRO_MULT*i;
        points += POINT_TIME_MULT*sec;

        punteggio += points;
        must_paint =  true;
        must_paint_score = true;
    }

    /**
     * Loads every game image inside one try. The first failure sets err_flag, the remaining images
     * stay unloaded, isOk() then reports false, and run() returns at once.
     */
    public void load()
    {
        colimg = new Image[8];
        numimg = new Image[10];
        numwimg = new Image[10];
        try
        {
            backimg = Image.createImage("/images/background.png");
            cursimg = Image.createImage("/images/cursor.png");
            crossimg = Image.createImage("/images/cross.png");
            timebar = Image.createImage("/images/timebar.png");
            stackimg = Image.createImage("/images/stack.png");

            colimg[0] = Image.createImage("/images/c0.png");
            colimg[1] = Image.createImage("/images/c1.png");
            colimg[2] = Image.createImage("/images/c2.png");
            colimg[3] = Image.createImage("/images/c3.png");
            colimg[4] = Image.createImage("/images/c4.png");
            colimg[5] = Image.createImage("/images/c5.png");
            colimg[6] = Image.createImage("/images/c6.png");
            colimg[7] = Image.createImage("/images/c7.png");

            numimg[0] = Image.createImage("/images/n0.png");
            numimg[1] = Image.createImage("/images/n1.png");
            numimg[2] = Image.createImage("/images/n2.png");
            numimg[3] = Image.createImage("/images/n3.png");
            numimg[4] = Image.createImage("/images/n4.png");
            numimg[5] = Image.createImage("/images/n5.png");
            numimg[6] = Image.createImage("/images/n6.png");
            numimg[7] = Image.createImage("/images/n7.png");
            numimg[8] = Image.createImage("/images/n8.png");
            numimg[9] = Image.createImage("/images/n9.png");

            numwimg[0] = Image.createImage("/images/numbers/0.png");
            numwimg[1] = Image.createImage("/images/numbers/1.png");
            numwimg[2] = Image.createImage("/images/numbers/2.png");
            numwimg[3] = Image.createImage("/images/numbers/3.png");
            numwimg[4] = Image.createImage("/images/numbers/4.png");
            numwimg[5] = Image.createImage("/images/numbers/5.png");
            numwimg[6] = Image.createImage("/images/numbers/6.png");
            numwimg[7] = Image.createImage("/images/numbers/7.png");
            numwimg[8] = Image.createImage("/images/numbers/8.png");
            numwimg[9] = Image.createImage("/images/numbers/9.png");
        }
        catch(IOException e)
        {
            err_flag = true;
        }
    }

    private boolean vittoria = false;
    private long punteggio = 0;
    /**
     * State codes. state is volatile because destroy() may set SHUTDOWN from another thread while
     * the run loop reads it.
     */
    private int RUNNING = 1;
    private int ENDING = 2;
    private int SHUTDOWN = 3;
    private volatile int state;

    /**
     * Resets score and state and allocates grid and stack from the current GRID_SIZE and
     * STACK_SIZE. It seeds one base block at a random cell with the cursor on it, because is_ok
     * rejects any cell with no occupied neighbour, so the first move needs that block.
     */
    private void init_all()
    {
        vittoria = false;
        punteggio = 0;
        state = RUNNING;
        endstart  = 0;
        pause_elapsed = -1;
        c_x = 0;
        c_y = 0;
        
        rand = new java.util.Random((new java.util.Date()).getTime());
        grid  = new byte[GRID_SIZE][GRID_SIZE];
        piecestack = new byte[STACK_SIZE];

        // rand must exist before this call, which is why it is created first.
        picknextpiece();

        int x,y;
        
        for(x=0; x<STACK_SIZE; x++)
            piecestack[x]=0;

        for(x=0; x<GRID_SIZE; x++)
            for(y=0; y<GRID_SIZE; y++)
                grid[x][y]=0;

        // Java's % keeps the sign of the dividend, so abs of nextInt()%GRID_SIZE lies in
        // 0..GRID_SIZE-1.
        c_x = Math.abs(rand.nextInt()%GRID_SIZE);
        c_y = Math.abs(rand.nextInt()%GRID_SIZE);
        grid[c_x][c_y] = BASEBLOCK;

        must_paint_grid = true;
        must_paint_bg = true;
        must_paint_time = true;
        must_paint_score = true;
        must_paint = true;
        must_paint_stack = true;
        must_paint_next = true;
    }

    /**
     * Example: a pause 1200 ms into a move saves pause_elapsed=1200. On resume at time N, lastmove
     * becomes N-1200, and the bar shows 1200 ms again. now keeps updating while paused because the
     * run loop reads the clock before its pause check.
     */
    public void set_pause(boolean pause_value)
    {
        paused = pause_value;

        // The pause_elapsed checks keep a second pause from overwriting the time saved first, and a
        // second resume from moving the timer again. On resume, lastmove is moved forward so the
        // timer goes on from where it stopped.
        if(paused && pause_elapsed<0) // Mettiamo in pausa
            pause_elapsed = now-lastmove;
        else if(!paused && pause_elapsed>=0)
        {
            lastmove = now-pause_elapsed;
            pause_elapsed = -1;
        }
    }

    /**
     * Clamps to 0..10 seconds and stores milliseconds.
     */
    public void set_timeout(int seconds)
    {
        if(seconds>10)
            seconds=10;
        if(seconds<0)
            seconds=0;

        TIMEOUT = 1000*seconds;
    }

    /**
     * A size of 0 leaves no free slot, so the first push to the stack ends the game.
     */
    public void set_stacksize(int size)
    {
        if(size>6)
            size=6;
        if(size<0)
            size=0;

        STACK_SIZE = size;
    }

    /**
     * Clamps to 4..9 and shifts the origin by half the pixel width removed, keeping the grid
     * centred. Example: going from 9 to 7 adds (2*17)/2=17, so GRID_X goes from 20 to 37.
     */
    public void set_gridsize(int size)
    {
        if(size>9)
            size=9;
        if(size<4)
            size=4;

        GRID_X += ((GRID_SIZE-size)*17)/2;
        GRID_Y += ((GRID_SIZE-size)*17)/2;

        GRID_SIZE = size;
    }

    /**
     * Loads only the intro image and asks for a repaint, so the intro can show before load()
     * fetches the rest.
     */
    public MyCanvas(Inkastro mmidlet, Display d)
    {
        display = d;
        parent = mmidlet;
        try
        {
            intro = Image.createImage("/images/intro.png");
            must_paint_intro = true;
            repaint();
        }
        catch(IOException e)
        {
            err_flag = true;
        }
    }

    /**
     * The run loop sees SHUTDOWN on its next check and exits.
     */
    public void destroy()
    {
        state = SHUTDOWN;
    }

    public boolean isOk()
    {
        return !err_flag;
    }

    /**
     * Leaving the screen pauses the timer.
     */
    public void hideNotify()
    {
        super.hideNotify();
        set_pause(true);
    }

    public void showNotify()
    {
        super.showNotify();
        set_pause(false);
        // Another screen may have drawn over the board, so a game in play is drawn again in full.
        if(state==RUNNING || state==ENDING)
        {
            must_paint_bg = true;
            must_paint_grid = true;
            must_paint_next = true;
            must_paint_score = true;
            must_paint_stack = true;
            must_paint_time = true;
            must_paint_end = (state==ENDING);
            must_paint = true;
        }
    }

    /**
     * Picks color 1..6, never 0 (empty) or 7 (base), plus a number 0..9 times 8. Example: color 3
     * with number 4 gives 35, so 35%8=3 and 35/8=4. The largest value, 6+72=78, fits a byte.
     */
    private void picknextpiece()
    {
        nextpiece = (byte)(Math.abs(rand.nextInt()%6)+1+Math.abs(rand.nextInt()%10)*8);
    }

    /**
     * Cells outside the grid count as empty, so an edge cell needs an occupied neighbour inside
     * the grid.
     */
    private boolean full(int x, int y)
    {
        if(x<0 || x>=GRID_SIZE || y<0 || y>=GRID_SIZE)
            return false;

        return (grid[x][y]%8!=0);
    }

    /**
     * Cells outside the grid, empty cells and base blocks impose no rule. A numbered neighbour
     * needs the same color or the same number.
     */
    private boolean match(int x, int y, byte piece)
    {
        if(x<0 || x>=GRID_SIZE || y<0 || y>=GRID_SIZE)
            return true;

        if(grid[x][y]%8==BASEBLOCK || grid[x][y]%8==0)
            return true;

        int num = grid[x][y]/8;
        int col = grid[x][y]%8;

        return (col==piece%8) || (num==piece/8);
    }

    /**
     * Example: with neighbours 35 (color 3, number 4) and 10 (color 2, number 1), piece 33 (color
     * 1, number 4) matches 35 by number but matches 10 in neither, so it is rejected.
     */
    private boolean is_ok(int x, int y, byte piece)
    {
        if(grid[x][y]%8!=0)
            return false;

        if(!full(x-1,y) && !full(x+1,y) && !full(x,y-1) && !full(x,y+1))
            return false;

        if(!match(x-1,y,piece))
            return false;
        if(!match(x+1,y,piece))
            return false;
        if(!match(x,y-1,piece))
            return false;
        if(!match(x,y+1,piece))
            return false;

        return true;
    }

    private void paint_cursor(Graphics g, int x, int y)
    {
        g.drawImage(cursimg, x, y, Graphics.LEFT|Graphics.TOP);
    }

    /**
     * Draws the color tile, then overlays the digit only for real pieces. Empty cells and base
     * blocks show no number.
     */
    private void paint_gridcell(Graphics g, int x, int y, byte blocco)
    {
        int col = blocco % 8;
        int num = blocco / 8;

        if(col>7)
            col = 0;

        g.drawImage(colimg[col], x, y, Graphics.LEFT|Graphics.TOP);

        if(col!=0 && col!=BASEBLOCK)
            g.drawImage(numimg[num], x, y, Graphics.LEFT|Graphics.TOP);
    }

    /**
     * Slots are drawn 28 px apart from (15,28).
     */
    private void paint_stack(Graphics g)
    {
        int i;

        int X = 15, Y = 28;
        for(i=0;i<STACK_SIZE;i++)
        {
            if(piecestack[i]!=0)
                paint_gridcell(g,X+i*28,Y,piecestack[i]);
            else
                g.drawImage(stackimg, X+i*28, Y, Graphics.LEFT|Graphics.TOP);
        }

        for(i=STACK_SIZE;i<6;i++)
            g.drawImage(crossimg, X+i*28, Y, Graphics.LEFT|Graphics.TOP);
    }

    /**
     * Redraws every cell and draws the cursor over its own cell. Cursor moves set must_paint_grid
     * so the old cursor spot is drawn over.
     */
    private void paint_grid(Graphics g)
    {
        int x,y;

        int X, Y;

        for(x=0;x<GRID_SIZE;x++)
            for(y=0;y<GRID_SIZE;y++)
            {
                X = GRID_X+x*17;
                Y = GRID_Y+y*17;
                paint_gridcell(g,X,Y,grid[x][y]);
                if(c_x==x && c_y==y)
                    paint_cursor(g,X,Y);
            }
    }

    private void paint_next(Graphics g)
    {
        paint_gridcell(g, 41, 5, nextpiece);
    }

    /**
     * The bar fills from the bottom as time passes. Example: TIMEOUT 5000 with 2500 ms used gives
     * H=114*2500/5000=57, so the clip shows rows 109..165 of the timebar image over a
     * black-cleared box. The clip is reset afterwards so later drawing is not cut off.
     */
    private void paint_time(Graphics g)
    {
        if(TIMEOUT>0)
        {
            int H = 114*((int)(now-lastmove))/TIMEOUT;
            g.setColor(0x000000);
            g.fillRect(4,52,13,114);
            g.setClip(4,166-H,13,H);
            g.drawImage(timebar,4,52, Graphics.LEFT|Graphics.TOP);
            g.setClip(0,0,width,height);
        }
    }

    /**
     * Digit at position cifra, where 1 is the units digit. Example: num 4321 with cifra 3 is
     * divided twice to 43, giving 3.
     */
    private int get_cifra(long num, int cifra)
    {
        for(int i=1; i<cifra; i++)
            num/=10;

        return (((int)num)%10);
    }

    /**
     * Draws c digits, most significant first, including leading zeros, 8 px apart. Example: score
     * 83 with c=7 shows 0000083. Higher digits beyond c are not drawn.
     */
    private void writenum(Graphics g, long num, int x, int y, int c)
    {
        int cif;
        int i = c;

        for( ; i>0 ; i-- )
        {
            cif = get_cifra(num,i);
            if(cif<0 || cif>9)
                continue;
            g.drawImage(numwimg[cif],x,y,Graphics.LEFT|Graphics.TOP);
            x += 8;
        }
    }

    private void paint_score(Graphics g)
    {
        // A gray box 56 px wide, seven digits of 8 px, covers the old score before the new one is
        // drawn.
        g.setColor(143*256*256+143*256+143);
        g.fillRect(112,9,56,10);

        writenum(g,punteggio,112,9,7);
    }

    /**
     * Five nested rounded rectangles, each one pixel smaller and lighter, draw a bevelled frame.
     * The message and the score are centred at x=88.
     */
    private void paint_end(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRoundRect(5,72,166,64,5,5);
        g.setColor(0x333333);
        g.fillRoundRect(6,73,164,62,5,5);
        g.setColor(0x666666);
        g.fillRoundRect(7,74,162,60,5,5);
        g.setColor(0x999999);
        g.fillRoundRect(8,75,160,58,5,5);
        g.setColor(0xCCCCCC);
        g.fillRoundRect(9,76,158,56,5,5);
        g.setColor(0x000000);
        if (vittoria) {
          g.drawString("Victory!!",88,98,Graphics.HCENTER|Graphics.TOP);
        } else {
          g.drawString("Game over",88,98,Graphics.HCENTER|Graphics.TOP);
        }
        g.drawString("Score: "+punteggio,88,118,Graphics.HCENTER|Graphics.TOP);
    }

    /**
     * Regions are drawn back to front: intro, background, grid, next piece, score, stack, timer,
     * end panel. Every caller that sets must_paint_bg also sets the regions drawn over it, so the
     * background never hides current pieces.
     */
    public void paint(Graphics g)
    {
        if(must_paint_intro)
        {
            must_paint_intro = false;
            g.drawImage(intro, 0, 0, Graphics.LEFT|Graphics.TOP);
        }
        if(must_paint_bg)
        {
            must_paint_bg = false;
            g.drawImage(backimg, 0, 0, Graphics.LEFT|Graphics.TOP);
        }
        if(must_paint_grid)
        {
            must_paint_grid = false;
            paint_grid(g);
        }
        if(must_paint_next)
        {
            must_paint_next = false;
            paint_next(g);
        }
        if(must_paint_score)
        {
            must_paint_score = false;
            paint_score(g);
        }
        if(must_paint_stack)
        {
            must_paint_stack = false;
            paint_stack(g);
        }
        if(must_paint_time)
        {
            must_paint_time = false;
            paint_time(g);
        }
        if(must_paint_end)
        {
            must_paint_end = false;
            paint_end(g);
        }
    }

    /**
     * Every cell must be nonzero in color, base blocks included. This runs after checklines, so
     * cells just locked still count as filled.
     */
    private void checkwin()
    {
        int x,y;
        for(x=0; x<GRID_SIZE; x++)
            for(y=0; y<GRID_SIZE; y++)
                if(grid[x][y]%8==0) // Manca qualche blocco, segue il gioco
                    return;

            // Ormai ho vinto, patooo!
            add_win_points();

            vittoria = true;
            state = ENDING;
    }

    /**
     * Turns every full row (first index) and full column into base blocks, so their numbers stop
     * constraining later matches. Rows are checked first, and a column is still seen as full
     * afterwards because base blocks count as filled.
     */
    private void checklines()
    {
        int i,j;
        boolean full_line;

        // checka le linee

        int VUOTO = 0x00;
        for(i=0;i<GRID_SIZE;i++)
        {
            full_line = true;
            for(j=0;j<GRID_SIZE;j++)
            {
                if(grid[i][j]%8 == VUOTO)
                {
                    full_line = false;
                    break;
                }
            }
            if(full_line)
                for(j=0;j<GRID_SIZE;j++)
                    grid[i][j] = BASEBLOCK;
        }

        // checka le colonne

        for(j=0;j<GRID_SIZE;j++)
        {
            full_line = true;
            for(i=0;i<GRID_SIZE;i++)
            {
                if(grid[i][j]%8 == VUOTO)
                {
                    full_line = false;
                    break;
                }
            }
            if(full_line)
                for(i=0;i<GRID_SIZE;i++)
                    grid[i][j] = BASEBLOCK;
        }
    }

    /**
     * Does nothing for a slot beyond STACK_SIZE, an empty slot, or a rejected cell. On success it
     * follows the same sequence as placing the next piece, but nextpiece is kept and the slot is
     * freed.
     */
    public void insert_from_stack(int x)
    {
        if(x<STACK_SIZE && piecestack[x]!=0 && is_ok(c_x,c_y,piecestack[x]))
        {
            must_paint = true;
            must_paint_grid = true;
            must_paint_stack = true;
            grid[c_x][c_y] = piecestack[x];
            piecestack[x] = 0;
            add_points(c_x,c_y,true);
            checklines();
            checkwin();
            lastmove = (new java.util.Date()).getTime();
        }
    }

    /**
     * Stores nextpiece in the leftmost free slot and draws a new one. It returns false with
     * nextpiece unchanged when no slot is free, and both callers then end the game.
     */
    public boolean put_into_stack()
    {
        int i, posto_libero = -1;

        for(i=0;i<STACK_SIZE && posto_libero<0;i++)
            if(piecestack[i]==0)
                posto_libero = i;

        if(posto_libero<0)
            return false;
        else
        {
            piecestack[posto_libero] = nextpiece;
            picknextpiece();
            return true;
        }
    }

    public void smart_move_cursor_x(int dx)
    {
        int old_x = c_x;

        boolean locked_line;
        int i;

        // Skips columns that are made only of base blocks, wrapping around the grid. If every other
        // column is locked, the loop comes back to old_x, and the cursor moves one step anyway.
        do
        {
            c_x += dx;
            while(c_x<0)
                c_x += GRID_SIZE;
            while(c_x>=GRID_SIZE)
                c_x -= GRID_SIZE;

                locked_line = true;
                for(i=0;i<GRID_SIZE && locked_line;i++)
                    if(grid[c_x][i]!=BASEBLOCK)
                        locked_line = false;

        }
        while(c_x != old_x && locked_line);

        if(c_x==old_x)
            c_x += dx;
        while(c_x<0)
            c_x += GRID_SIZE;
        while(c_x>=GRID_SIZE)
            c_x -= GRID_SIZE;

    }

    /**
     * Works like smart_move_cursor_x but on rows, skipping rows made only of base blocks.
     */
    public void smart_move_cursor_y(int dy)
    {
        int old_y = c_y;

        boolean locked_line;
        int i;

        do
        {
            c_y += dy;
            while(c_y<0)
                c_y += GRID_SIZE;
            while(c_y>=GRID_SIZE)
                c_y -= GRID_SIZE;

                locked_line = true;
                for(i=0;i<GRID_SIZE && locked_line;i++)
                    if(grid[i][c_y]!=BASEBLOCK)
                        locked_line = false;

        }
        while(c_y != old_y && locked_line);

        if(c_y==old_y)
            c_y += dy;
        while(c_y<0)
            c_y += GRID_SIZE;
        while(c_y>=GRID_SIZE)
            c_y -= GRID_SIZE;

    }

    /**
     * Synchronized with the timeout block in run(), so a key press and a timeout push never change
     * the pieces at the same time.
     */
    public synchronized void keyPressed(int keycode)
    {
        if(state==RUNNING)
        {
        /*
         * Converte il codice del tasto in un'azione
         * specifica del gioco
         */
        switch ( keycode )
        {
        // Codes -1 and -2 move the cursor toward lower and higher y, and -3 and -4 toward lower
        // and higher x.
        case -1:
            must_paint = true;
            must_paint_grid = true;
            smart_move_cursor_y(-1);
        break;
        case -2:
            must_paint = true;
            must_paint_grid = true;
            smart_move_cursor_y(1);
        break;
        case -3:
            must_paint = true;
            must_paint_grid = true;
            smart_move_cursor_x(-1);
        break;
        case -4:
            must_paint = true;
            must_paint_grid = true;
            smart_move_cursor_x(1);
        break;
        case -5:
        case -6:
            // Points are added before checklines because a line that fills here turns its cells
            // into base blocks, and add_points would no longer count those neighbours.
            if(is_ok(c_x,c_y,nextpiece))
            {
                must_paint = true;
                must_paint_next = true;
                must_paint_grid = true;
                grid[c_x][c_y] = nextpiece;
                add_points(c_x,c_y,false);
                checklines();
                checkwin();
                picknextpiece();
                lastmove = (new java.util.Date()).getTime();
            }
        break;
        // Pushes the next piece onto the stack at will. A full stack ends the game, and the timer
        // restarts either way.
        case -7:
            must_paint = true;
            must_paint_next = true;
            must_paint_stack = true;
            if(!put_into_stack())
                state = ENDING;
            lastmove = (new java.util.Date()).getTime();
        break;
        // The keys 1..6 pick stack slots 0..5.
        case KEY_NUM1:
            insert_from_stack(0);
        break;
        case KEY_NUM2:
            insert_from_stack(1);
        break;
        case KEY_NUM3:
            insert_from_stack(2);
        break;
        case KEY_NUM4:
            insert_from_stack(3);
        break;
        case KEY_NUM5:
            insert_from_stack(4);
        break;
        case KEY_NUM6:
            insert_from_stack(5);
        break;
        }
        }
        else if(state==ENDING)
        {
                if(endstart!=0 && (now-endstart)>=(1*1000))
                    endstart = 1;
        }

    }

    /**
     * Thread body. It returns at once if loading failed, otherwise it builds the board and loops
     * until SHUTDOWN, reading the clock on each pass.
     */
    public void run()
    {
        if(err_flag)
            return;

            init_all();
            lastmove = (new java.util.Date()).getTime();

            while(state!=SHUTDOWN)
            {
                now = (new java.util.Date()).getTime();

                if(state==ENDING)
                {
                    // The first ENDING pass records endstart and shows the end panel. After 30
                    // seconds the game shuts down and the parent's endfunc() is called.
                    if(endstart==0)
                    {
                        endstart = now;
                        must_paint = true;
                        must_paint_end = true;
                    }
                    else if((now-endstart)>(30*1000))
                    {
                        state = SHUTDOWN;
                        parent.endfunc();
                    }
                }
                else if(state==RUNNING)
                {
                    // Keeping last equal to now while paused makes the first tick after resuming
                    // wait a full 100 ms. continue also skips the repaint check.
                    if(paused)
                    {
                      last = now;
                      continue;
                    }
                    if((now-last)>(100))
                    {
                        last = now;

                        // When time runs out, the next piece is pushed onto the stack. If the
                        // stack is full, the game ends. The lock keeps a key press from changing
                        // the pieces meanwhile.
                        synchronized(this)
                        {
                        if(TIMEOUT>0 && (now-lastmove)>(TIMEOUT))
                        {
                            if(!put_into_stack())
                                state = ENDING;
                            lastmove = (new java.util.Date()).getTime();
                            must_paint_stack = true;
                            must_paint_next = true;
                        }
                        }
                        // The timer bar is redrawn on every tick, even when no move timed out.
                        must_paint = true;
                        must_paint_time = true;
                    }
                }
                if(must_paint)
                {
                    repaint();
                    must_paint = false;
                }
            }
    }

    private int grp_num[],grp_x[],grp_y[],grp_step[];
}
