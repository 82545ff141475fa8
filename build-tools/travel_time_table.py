#!/usr/bin/env python3
"""Writes src/main/res/raw/travel_time_table.json, the travel-time table LookupTable reads.

A plain two-velocity model: straight rays at a constant P and S velocity through a flat earth, so the
travel time is the hypocentral distance over the velocity. Keys are depths in km, each holding rows
[P seconds, S seconds, epicentral distance km] on the grid TravelTimeInterpolator indexes: every 2 km
to 50 km, every 5 km to 200 km, then every 10 km. Depths go to 150 km, the deepest hypocenter
ForecastProcessor estimates an intensity for, and distances to 400 km, what an alert needs.
Run from the project root: python3 build-tools/travel_time_table.py
"""
import json
import math

VP_KM_S = 6.0
VS_KM_S = 3.5
MAX_DEPTH_KM = 150
MAX_DISTANCE_KM = 400


def grid(limit):
    values = list(range(0, 51, 2)) + list(range(55, 201, 5)) + list(range(210, 2001, 10))
    return [v for v in values if v <= limit]


table = {}
for depth in grid(MAX_DEPTH_KM):
    rows = []
    for distance in grid(MAX_DISTANCE_KM):
        r = math.hypot(distance, depth)
        rows.append([round(r / VP_KM_S, 2), round(r / VS_KM_S, 2), distance])
    table[str(depth)] = rows

with open("src/main/res/raw/travel_time_table.json", "w") as out:
    json.dump(table, out, separators=(",", ":"))
    out.write("\n")
