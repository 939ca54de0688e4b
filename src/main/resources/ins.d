Walk the field and pick up every ball. Each ball brings one more enemy: keep away from them, a touch costs a life. Now and then a bonus shows up: it slows the enemies, lets you eat them, doubles the points of the balls or speeds you up for a while.

Keys: 2 4 6 8 or the arrows move, 1 3 7 9 move diagonally, 5 is fire. The left soft key pauses the game.

Every level unlocks a picture, and every third level gives a life.
