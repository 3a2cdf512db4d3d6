package com.lannolor.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Dialog with a text line, up to three animated dots and a bar below. Another thread drives run()
 * to animate the dots until progress reaches 100.
 */
public final class ProgressBar implements Runnable {

    // Константы режимов отображения
    private static final int MODE_TEXT = 1;       // Текстовый режим
    private static final int MODE_SPRITE = 2;     // Спрайтовый режим
    
    // Цвета по умолчанию
    private int borderColor      = 0xFF000000;  // Цвет границ (чёрный)
    private int fillColor        = 0x17A9E7;    // Цвет заполнения (голубой)
    private int textColor        = 0xFF000000;  // Цвет текста (чёрный)
    
    private Font font;
    private SpriteFont textRenderer;
    
    private int width;          // Ширина прогресс-бара
    private int height;         // Высота прогресс-бара
    
    // Точка привязки
    private int originX;
    private int originY;
    
    private int thumbX;         // Текущая позиция ползунка по X
    private int mode;           // Текущий режим отображения
    private int direction;      // Направление движения ползунка
    private int offsetX;        // Смещение по X (по умолчанию 0)
    private int offsetY;        // Смещение по Y (по умолчанию 0)
    private int anchor;         // Якорь позиционирования
    private int renderMode;     // Режим отрисовки текста
    private int padding         = 5;  // Внутренний отступ
    
    private StringBuffer text;  // Текст прогресс-бара
    private int textWidth;      // Ширина текста (кэшированная)
    private int textHeight;     // Высота текста (кэшированная)
    private int stepWidth;      // Ширина ползунка
    private int dotCount;       // Количество точек анимации ожидания
    private int dotWidth;       // Ширина одной точки (кэшированная)
    private volatile int progress; // Текущий прогресс (0-100)
    
    /**
     * Public, so it can be switched after construction. 1 fills proportionally to progress; any
     * other value draws the bouncing thumb moved by stepThumb.
     */
    public int fillMode;        // Режим заполнения (1 = по прогрессу, иначе бегущий ползунок)
    
    private long lastTickTime;  // Время последнего обновления точек
    
    private int ellipsisWidth;  // Ширина многоточия (кэшированная)

    // Конструктор с параметрами: ширина, высота, текст, неиспользуемый параметр, режим заполнения
    public ProgressBar(int width, int height, String label, int ignored, int fillMode) {
        // setRenderMode has to run before the size check because it fills textWidth, ellipsisWidth
        // and textHeight.
        this.width = width;
        this.height = height;
        this.fillMode = fillMode;
        this.mode = MODE_TEXT;  // Устанавливаем текстовый режим
        
        // Создаём буфер для текста
        this.text = new StringBuffer(label);
        
        // Инициализируем режим отображения
        this.setRenderMode(1);
        
        // Устанавливаем якорь по умолчанию: TOP | LEFT
        this.setAnchor(Graphics.TOP | Graphics.LEFT);
        
        // Проверяем, достаточно ли места для отображения
        if(width < this.textWidth + this.ellipsisWidth + 2 * this.padding || height < 3 * this.padding + 2 * this.textHeight) {
            // Обновляем размеры до минимально необходимых
            this.width = Math.max(width, this.textWidth + this.ellipsisWidth + 2 * this.padding);
            // The minimum height fits two text-height rows (text and bar) with padding above,
            // between and below. Example: textHeight 12 and padding 5 give 39.
            this.height = Math.max(height, 3 * this.padding + 2 * this.textHeight);
            
            // Пересчитываем позиции
            this.setAnchor(this.anchor);
            // The anchor offsets depend on width and height, so they are recomputed after
            // enlarging. stepWidth is still 0 during this setOrigin call.
            this.setOrigin(this.originX, this.originY);
        }
        
        // Инициализируем позицию ползунка
        this.stepWidth = width / 6;  // Ширина ползунка = 1/6 от исходной ширины
        // stepWidth was taken from the width argument as passed, before any enlargement. Example:
        // 120 gives 20.
        this.direction = 1;          // Начинаем движение вправо
    }

    // Установка режима отображения
    private void setRenderMode(int mode) {
        this.renderMode = mode;
        
        if(mode == MODE_TEXT) {
            // Текстовый режим: использует стандартный шрифт
            this.font = GameCanvas.getDefaultFont();
            // The width of "..." is reserved after the text so the centered text does not move as
            // dots appear.
            this.textWidth = font.stringWidth(this.text.toString());
            this.ellipsisWidth = font.stringWidth("...");
            this.dotWidth = font.stringWidth(".");
            this.textHeight = font.getHeight();
        }
        else {
            // Спрайтовый режим: создаём текстовый рендерер
            this.textRenderer = new SpriteFont(4, 4, -1);
            this.textWidth = textRenderer.measure(this.text.toString());
            this.ellipsisWidth = textRenderer.measure("...");
            this.dotWidth = textRenderer.measure(".");
            this.textHeight = textRenderer.getGlyphHeight();
        }
    }

    // Установка точки привязки
    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
        // Places the thumb against the left inner edge. Example: originX 100, width 120, padding
        // 5, stepWidth 20 give 100 - 60 + 5 + 10 = 55.
        this.thumbX = this.originX - this.width / 2 + this.padding + this.stepWidth / 2;
    }

    // Установка якоря позиционирования
    public final void setAnchor(int anchor) {
        this.offsetX = 0;
        this.offsetY = 0;
        
        // Горизонтальное выравнивание
        if((anchor & Graphics.HCENTER) != 0) {
            // HCENTER is checked first, so it wins if RIGHT is also set; the same holds for
            // VCENTER over BOTTOM.
            this.offsetX = -(this.width >> 1);
        }
        else if((anchor & Graphics.RIGHT) != 0) {
            this.offsetX = -this.width;
        }
        
        // Вертикальное выравнивание
        if((anchor & Graphics.VCENTER) != 0) {
            this.offsetY = -(this.height >> 1);
        }
        else if((anchor & Graphics.BOTTOM) != 0) {
            this.offsetY = -this.height;
        }
        
        this.anchor = anchor;
    }

    // Установка прогресса и текста
    public final boolean setProgressText(int progress, String newText) {
        // A null text keeps the current text and only updates progress. progress is read as a
        // percentage, and run() stops once it reaches 100. The method always returns false.
        if(newText != null) {
            // Обновляем текст
            this.text.delete(0, this.text.length());
            this.text = new StringBuffer(newText);
            
            // Пересчитываем размеры текста в текстовом режиме
            if(this.mode == MODE_TEXT) {
                this.setRenderMode(this.renderMode);
            }
        }
        
        this.progress = progress;
        return false;
    }

    // Шаг ползунка (для бегущего режима)
    public final void stepThumb() {
        // Вычисляем границы движения ползунка
        int rightBound = this.originX + this.width / 2 - this.padding - 3;
        // The thumb stays 3 px inside the padding. Example: originX 100 and width 120 give bounds
        // 48..152.
        int leftBound = this.originX - this.width / 2 + this.padding + 3;
        
        // Двигаем ползунок
        this.thumbX += this.direction * 6;
        
        // Moves 6 px per call. Past a bound it is clamped back inside and the direction flips.
        if(this.direction > 0) {
            if(this.thumbX + this.stepWidth / 2 > rightBound) {
                this.thumbX = rightBound - this.stepWidth / 2;
                this.direction = -this.direction;  // Меняем направление
            }
        }
        else if(this.thumbX - this.stepWidth / 2 < leftBound) {
            this.thumbX = leftBound + this.stepWidth / 2;
            this.direction = -this.direction;  // Меняем направление
        }
    }

    public final void paint(Graphics graphics) {
        switch(this.mode) {
            case MODE_TEXT: {
                // Текстовый режим
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(this.originX + this.offsetX + 1, this.originY + this.offsetY + 1, this.width - 1, this.height - 1);
                
                graphics.setFont(this.font);
                graphics.setColor(this.textColor);
                
                // Центрируем текст
                int textStartX = (this.width - this.textWidth - this.ellipsisWidth) / 2;
                // textStartX centers the text plus the reserved ellipsis width inside the bar.
                this.drawText(graphics, this.text.toString(), this.originX + this.offsetX + textStartX, 
                            this.originY + this.offsetY + this.padding, 0, this.renderMode);
                
                // Отрисовываем анимированные точки
                int dotStartX = textStartX + this.textWidth;
                // dotCount is 0..3, so the dots never exceed the reserved ellipsis width.
                for(int i = 0; i < this.dotCount; i++) {
                    this.drawText(graphics, ".", this.originX + this.offsetX + dotStartX + i * this.dotWidth, 
                                this.originY + this.offsetY + this.padding, 0, this.renderMode);
                }
                
                // Рисуем границу прогресс-бара
                int progressWidth = this.width - 2 * this.padding;
                // The bar row starts one padding below the text row and is textHeight tall.
                int progressY = this.originY + this.offsetY + 2 * this.padding + this.textHeight;
                
                graphics.setColor(this.borderColor);
                graphics.drawRect(this.originX + this.offsetX + this.padding, progressY, progressWidth, this.textHeight);
                
                // Рисуем заполнение в зависимости от режима
                if(this.fillMode == 1) {
                    // Заполнение по прогрессу
                    int thumbWidth = this.width - 2 * this.padding - 3;
                    graphics.setColor(this.fillColor);
                    // Multiplying before dividing keeps integer precision. Example: width 120 and
                    // padding 5 give 107, and progress 50 draws 53 px.
                    graphics.fillRect(this.originX + this.offsetX + this.padding + 2, progressY + 2, 
                                    thumbWidth * this.progress / 100, this.textHeight - 3);
                }
                else {
                    // Бегущий ползунок. thumbX is kept with originX as the bar's centre, so the
                    // anchor offset moves it onto the bar; with a centred anchor it adds nothing.
                    graphics.setColor(this.fillColor);
                    graphics.fillRect(this.thumbX + this.offsetX + this.width / 2 - this.stepWidth / 2, progressY + 2, 
                                    this.stepWidth, this.textHeight - 3);
                }
                break;
            }
            
            case MODE_SPRITE: {
                // Спрайтовый режим (спрайт не задан)
                int spriteX = this.width - ((Layer) null).getWidth() >> 1;
                int spriteY = this.height - ((Layer) null).getHeight() >> 1;
                
                // Позиционируем спрайт
                ((Layer) null).setPosition(this.originX + this.offsetX + spriteX, 
                                                  this.originY + this.offsetY + spriteY);
                
                // Отрисовываем спрайт
                ((Sprite) null).paint(graphics);
                
                // Рисуем границу
                graphics.setColor(this.borderColor);
                graphics.drawRect(this.originX + this.offsetX + spriteX - 1, 
                                 this.originY + this.offsetY + spriteY - 1, 
                                 ((Layer) null).getWidth() + 1, 
                                 ((Layer) null).getHeight() + 1);
                
                // Заполнение
                int fillWidth = this.progress * ((Layer) null).getWidth() / 100;
                graphics.setColor(this.fillColor);
                graphics.fillRect(this.originX + this.offsetX + spriteX + fillWidth, 
                                 this.originY + this.offsetY + spriteY, 
                                 ((Layer) null).getWidth() - fillWidth, 
                                 ((Layer) null).getHeight());
                
                // Текст
                this.drawText(graphics, this.text.toString(), 
                             ((Layer) null).getX() + (((Layer) null).getWidth() >> 1), 
                             ((Layer) null).getY() + (((Layer) null).getHeight() >> 1), 
                             Graphics.HCENTER | Graphics.VCENTER, 2);
                break;
            }
        }
    }

    // Отрисовка текста с выбором режима
    private void drawText(Graphics graphics, String s, int x, int y, int anchor, int textMode) {
        // 2 draws with the sprite font and 1 with the system font; any other value draws nothing.
        if(textMode == 2) {
            // Спрайтовый рендеринг текста
            this.textRenderer.drawText(graphics, s, x, y, anchor);
        }
        else if(textMode == 1) {
            // Стандартный рендеринг шрифтом
            graphics.setFont(this.font);
            graphics.drawString(s, x, y, anchor);
        }
    }

    // Реализация Runnable для анимации ожидания
    public final void run() {
        // Ends only once progress reaches 100 through setProgressText. lastTickTime starts at 0,
        // so the first pass advances the dots at once.
        while(this.progress < 100) {
            // Обновляем анимацию точек каждые 1/3 секунды
            if(System.currentTimeMillis() - this.lastTickTime > 333L) {
                ++this.dotCount;
                this.dotCount %= 4;  // Цикл: 0,1,2,3,0,1,2,3,...
                this.lastTickTime = System.currentTimeMillis();
            }
        }
    }
}
