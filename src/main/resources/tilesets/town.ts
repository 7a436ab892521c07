# town tiles: passable terrain priority block [cell:ticks ...]
image /tilesets/town.png
# 0 grass
tile 1 0 0 0
# 1 wall
tile 0 0 0 0
# 2 floor, on foot only
tile 1 1 0 0
# 3 rough ground, tanks only
tile 1 2 0 0
# 4 water, animated
tile 0 0 0 0 4:6 5:6
# 5 water, second cell
tile 0 0 0 0
# 6 tree, drawn in the upper pass
tile 0 0 1 0
